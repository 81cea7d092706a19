/*
 * Drives CreateChatActivity under Robolectric for group, external and personal chats, checking
 * validation messages and what the server stores. Each test signs in, fills the form or passes
 * preselected users in the intent, presses create and waits for the activity to finish. newChats
 * then reads back whichever chats the server holds in ids 1008 to 1020. In each case the stored
 * participants begin with the signed-in user's id, followed by the chosen ones.
 */
package com.crm.chat

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.crm.chat.ui.main.CreateChatActivity
import com.crm.chat.ui.main.UserSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateChatTest : AppTest() {

    private fun CreateChatActivity.text(id: Int) = findViewById<TextView>(id)!!
    private fun CreateChatActivity.create() = findViewById<View>(R.id.createButton)!!.performClick()

    /** The chats of the stand-in server that Anna did not start with. */
    private fun newChats() = (1008L..1020L).mapNotNull { stub.chat(it) }

    @Test
    fun groupFromSelectedUsersIsCreated() {
        signIn()
        // Passing the type and users in the intent preselects them, so the type choice and the
        // participants field are hidden.
        val intent = Intent(context, CreateChatActivity::class.java).putExtra("chat_type", "group")
            .putExtra("selected_user_ids", longArrayOf(12033925L, 12033926L))
            .putExtra("selected_user_names", arrayOf("Ольга Кузнецова", "Пётр Сидоров"))
        Robolectric.buildActivity(CreateChatActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            assertEquals("Создать групповой чат", activity.text(R.id.titleTextView).text.toString())
            assertFalse(activity.findViewById<View>(R.id.chatTypeRadioGroup)!!.shown())
            assertFalse(activity.findViewById<View>(R.id.participantsInputLayout)!!.shown())
            activity.create()
            // With users preselected, only a missing group name is reported.
            assertEquals("Введите название группы", activity.text(R.id.errorTextView).text.toString())
            activity.text(R.id.groupTitleEditText).text = "Проект Альфа"
            activity.create()
            waitUntil { activity.isFinishing }
            // single() also proves exactly one chat was created.
            val chat = newChats().single()
            assertEquals("Проект Альфа", chat["title"].asString)
            assertEquals("[12033923,12033925,12033926]", chat["participants"].toString())
        }
    }

    @Test
    fun groupAndExternalChatsFromTheForm() {
        signIn()
        Robolectric.buildActivity(CreateChatActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // Choosing group reveals the free-text participants field.
            activity.findViewById<View>(R.id.radioGroup)!!.performClick()
            assertTrue(activity.findViewById<View>(R.id.participantsInputLayout)!!.shown())
            activity.text(R.id.groupTitleEditText).text = "Склад"
            // Ids are comma separated, and spaces after commas are accepted.
            activity.text(R.id.participantsEditText).text = "12033924, 12033926"
            activity.text(R.id.entityEditText).text = "77"
            activity.create()
            waitUntil { activity.isFinishing }
        }
        Robolectric.buildActivity(CreateChatActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.findViewById<View>(R.id.radioExternal)!!.performClick()
            assertTrue(activity.findViewById<View>(R.id.externalTitleInputLayout)!!.shown())
            activity.text(R.id.externalTitleEditText).text = "Клиент ООО Ромашка"
            activity.text(R.id.entityEditText).text = "42"
            activity.create()
            waitUntil { activity.isFinishing }
        }
        // Destructuring relies on newChats listing chats by id, with the group created first.
        val (group, external) = newChats()
        assertEquals("Склад", group["title"].asString)
        assertEquals(77L, group["entityId"].asLong)
        assertEquals("[12033923,12033924,12033926]", group["participants"].toString())
        assertEquals("external", external["type"].asString)
        assertEquals(42L, external["entityId"].asLong)
    }

    @Test
    fun formChecksCompanionTitleAndParticipants() {
        signIn()
        Robolectric.buildActivity(CreateChatActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val error = activity.text(R.id.errorTextView)
            activity.create()
            // The form opens in the personal mode, where no companion is chosen yet.
            assertEquals("Выберите собеседника", error.text.toString())

            activity.findViewById<View>(R.id.radioGroup)!!.performClick()
            activity.text(R.id.groupTitleEditText).text = "Склад"
            // An empty piece between commas makes the whole list invalid, while an empty field
            // gets its own message.
            activity.text(R.id.participantsEditText).text = "5,,7"
            activity.create()
            assertEquals("Некорректные ID участников", error.text.toString())
            activity.text(R.id.participantsEditText).text = ""
            activity.create()
            assertEquals("Не выбраны участники группы", error.text.toString())

            activity.findViewById<View>(R.id.radioExternal)!!.performClick()
            activity.create()
            assertEquals("Введите название чата", error.text.toString())
            // No failed attempt reached the server.
            assertTrue(newChats().isEmpty())
        }
    }

    @Test
    fun personalChatWithAPickedCompanion() {
        signIn()
        Robolectric.buildActivity(CreateChatActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.findViewById<View>(R.id.selectUserButton)!!.performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(UserSelectionActivity::class.java.name, request.intent.component!!.className)
            val picked = Intent().putExtra("selected_user_id", 12033926L).putExtra("selected_user_name", "Пётр Сидоров")
            // The picker's result carries the chosen id and name, which the form shows before
            // creating.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked)
            assertEquals("Выбран: Пётр Сидоров (ID: 12033926)", activity.text(R.id.selectedUserTextView).text.toString())
            activity.create()
            waitUntil { activity.isFinishing }
            assertEquals("[12033923,12033926]", newChats().single()["participants"].toString())
        }
    }
}
