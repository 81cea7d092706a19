package com.crm.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.crm.chat.ui.chat.ChatActivity
import com.crm.chat.ui.main.ChatAdapter
import com.crm.chat.ui.main.CreateChatActivity
import com.crm.chat.ui.main.MainActivity
import com.crm.chat.ui.main.UserSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ChatListTest : AppTest() {

    private fun launchMain(intent: Intent = Intent(context, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.chatsRecyclerView)!!
    private fun MainActivity.adapter() = list().adapter as ChatAdapter

    /** The texts of the row showing the chat: name, last message, unread count (null when hidden). */
    private fun MainActivity.row(chatId: Long): Triple<String, String, String?> {
        val position = adapter().currentList.indexOfFirst { it.id == chatId }
        val view = list().findViewHolderForAdapterPosition(position)!!.itemView
        val unread = view.findViewById<TextView>(R.id.unreadCountTextView)
        return Triple(view.findViewById<TextView>(R.id.chatNameTextView).text.toString(),
            view.findViewById<TextView>(R.id.lastMessageTextView).text.toString(), unread.text.toString().takeIf { unread.shown() })
    }

    private fun MainActivity.waitForRow(chatId: Long, expected: Triple<String, String, String?>) =
        waitUntil { adapter().currentList.any { it.id == chatId } && row(chatId) == expected }

    @Test
    fun chatListLoadsRefreshesAndPolls() {
        signIn()
        launchMain().use { controller ->
            val activity = controller.get()
            activity.waitForRow(501, Triple("Иван Петров", "Посмотри, пожалуйста, отчёт", "1"))
            activity.waitForRow(502, Triple("Отдел продаж", "Буду", null))

            callAs("olga@crm.test", "olga123", "POST", "/api/chat/chats/502/messages", """{"text":"Отчёт принят"}""")
            idleFor(5_000)
            activity.waitForRow(502, Triple("Отдел продаж", "Отчёт принят", "1"))

            callAs("olga@crm.test", "olga123", "POST", "/api/chat/chats/502/messages", """{"text":"И ещё"}""")
            val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            activity.waitForRow(502, Triple("Отдел продаж", "И ещё", "2"))
            assertFalse(swipe.isRefreshing)
        }
    }

    @Test
    fun userWithoutChatsSeesEmptyState() {
        signIn("petr@crm.test", "petr123")
        launchMain().use { controller ->
            val activity = controller.get()
            waitUntil { activity.findViewById<android.view.View>(R.id.emptyStateLayout)!!.shown() }
            assertFalse(activity.list().shown())
        }
    }

    @Test
    fun serverErrorShowsErrorStateAndRetryReloads() {
        signIn()
        stub.failing = true
        launchMain().use { controller ->
            val activity = controller.get()
            waitUntil { activity.findViewById<android.view.View>(R.id.errorStateLayout)!!.shown() }
            assertEquals("Error: 500", activity.findViewById<TextView>(R.id.errorTextView)!!.text.toString())
            stub.failing = false
            activity.findViewById<android.view.View>(R.id.retryButton)!!.performClick()
            waitUntil { activity.list().shown() && activity.adapter().itemCount == 2 }
        }
    }

    @Test
    fun tappingRowOrOpenChatIdOpensTheChat() {
        signIn()
        launchMain().use { controller ->
            val activity = controller.get()
            activity.waitForRow(502, Triple("Отдел продаж", "Буду", null))
            val position = activity.adapter().currentList.indexOfFirst { it.id == 502L }
            activity.list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(ChatActivity::class.java.name, opened.component!!.className)
            assertEquals(502L, opened.getLongExtra("chat_id", -1))
        }
        val intent = Intent(context, MainActivity::class.java).putExtra("open_chat_id", 501L)
        launchMain(intent).use { controller ->
            val activity = controller.get()
            waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == ChatActivity::class.java.name }
            assertEquals(501L, shadowOf(activity).nextStartedActivity.getLongExtra("chat_id", -1))
            // once opened, a recreated screen does not open it again
            controller.recreate()
            waitUntil { controller.get().list().shown() && controller.get().adapter().itemCount == 2 }
            val started = generateSequence { shadowOf(controller.get()).nextStartedActivity }.toList()
            assertTrue(started.none { it.component?.className == ChatActivity::class.java.name })
        }
    }

    private fun MainActivity.swipe(chatId: Long) {
        val position = adapter().currentList.indexOfFirst { it.id == chatId }
        val holder = list().findViewHolderForAdapterPosition(position)!!
        val helper = (0 until list().itemDecorationCount).map { list().getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(holder, ItemTouchHelper.LEFT)
        idle()
    }

    @Test
    fun swipeAndConfirmDeletesChatAndCancelKeepsIt() {
        signIn()
        launchMain().use { controller ->
            val activity = controller.get()
            activity.waitForRow(502, Triple("Отдел продаж", "Буду", null))

            activity.swipe(502)
            (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            idle()
            assertTrue(stub.chat(502) != null)
            assertEquals(2, activity.adapter().itemCount)

            activity.swipe(502)
            val dialog = latestDialog() as AlertDialog
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Отдел продаж"))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { activity.adapter().currentList.map { it.id } == listOf(501L) }
            assertEquals(null, stub.chat(502))
        }
    }

    private fun pickUsers(vararg names: String): Intent {
        Robolectric.buildActivity(UserSelectionActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val list = activity.findViewById<RecyclerView>(R.id.usersRecyclerView)!!
            waitUntil { (list.adapter?.itemCount ?: 0) == 4 }
            for (name in names) {
                val position = (list.adapter as UserSelectionActivity.UserAdapter).currentList.indexOfFirst { it.name == name }
                list.scrollToPosition(position)
                idle()
                list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
                idle()
            }
            activity.findViewById<android.view.View>(R.id.doneButton)!!.performClick()
            assertTrue(activity.isFinishing)
            return shadowOf(activity).resultIntent
        }
    }

    @Test
    fun newChatFromUserSelection() {
        signIn()
        launchMain().use { controller ->
            val activity = controller.get()
            activity.waitForRow(501, Triple("Иван Петров", "Посмотри, пожалуйста, отчёт", "1"))
            activity.findViewById<android.view.View>(R.id.createChatFab)!!.performClick()
            assertEquals(UserSelectionActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

            clearStarted()
            // one user with a chat already: that chat opens
            shadowOf(activity).receiveResult(Intent(context, UserSelectionActivity::class.java), Activity.RESULT_OK, pickUsers("Иван Петров"))
            assertEquals(501L, shadowOf(activity).nextStartedActivity.getLongExtra("chat_id", -1))

            // one user without one: a personal chat is created, then opened
            shadowOf(activity).receiveResult(Intent(context, UserSelectionActivity::class.java), Activity.RESULT_OK, pickUsers("Ольга Кузнецова"))
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val created = shadowOf(activity).nextStartedActivity.getLongExtra("chat_id", -1)
            assertEquals("personal", stub.chat(created)["type"].asString)

            // two users: the create-chat screen in group mode
            shadowOf(activity).receiveResult(Intent(context, UserSelectionActivity::class.java), Activity.RESULT_OK,
                pickUsers("Ольга Кузнецова", "Пётр Сидоров"))
            val group = shadowOf(activity).nextStartedActivity
            assertEquals(CreateChatActivity::class.java.name, group.component!!.className)
            assertEquals("group", group.getStringExtra("chat_type"))
            assertEquals(listOf(12033925L, 12033926L), group.getLongArrayExtra("selected_user_ids")!!.toList())

            // a creation that fails: its message, and the list comes back
            val petr = pickUsers("Пётр Сидоров")
            stub.failing = true
            shadowOf(activity).receiveResult(Intent(context, UserSelectionActivity::class.java), Activity.RESULT_OK, petr)
            waitUntil { toast() == "Ошибка создания чата: Error: 500" }
            assertFalse(activity.findViewById<android.view.View>(R.id.loadingProgressBar)!!.shown())
            assertTrue(activity.list().shown())
        }
    }

    @Test
    fun userSelectionSearchFiltersOnTheServer() {
        signIn()
        Robolectric.buildActivity(UserSelectionActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val list = activity.findViewById<RecyclerView>(R.id.usersRecyclerView)!!
            waitUntil { list.adapter!!.itemCount == 4 }
            activity.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView)!!.setQuery("ольга", false)
            idleFor(300)
            waitUntil { list.adapter!!.itemCount == 1 }
            assertEquals("ID: 12033925", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.userIdTextView).text)
            activity.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView)!!.setQuery("никто", false)
            idleFor(300)
            waitUntil { activity.findViewById<TextView>(R.id.emptyTextView)!!.shown() }
            assertEquals("Пользователи не найдены по запросу \"никто\"", activity.findViewById<TextView>(R.id.emptyTextView)!!.text.toString())
            waitUntil { list.adapter!!.itemCount == 0 }
        }
    }

    @Test
    fun mainMenuOpensScreensTogglesThemeAndLogsOut() {
        signIn()
        launchMain().use { controller ->
            val activity = controller.get()
            val menu = activity.findViewById<android.view.View>(R.id.menuButton)!!
            menu.performClick(); clickPopupItem("Профиль")
            assertEquals("com.crm.chat.ui.profile.ProfileActivity", shadowOf(activity).nextStartedActivity.component!!.className)
            menu.performClick(); clickPopupItem("Настройки")
            assertEquals("com.crm.chat.ui.settings.SettingsActivity", shadowOf(activity).nextStartedActivity.component!!.className)
            menu.performClick(); clickPopupItem("Сменить тему")
            assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("theme_mode", 0))
        }
        launchMain().use { controller ->
            val activity = controller.get()
            val work = WorkManager.getInstance(context)
            assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("background_sync_work").get().single().state)
            activity.findViewById<android.view.View>(R.id.menuButton)!!.performClick(); clickPopupItem("Выйти")
            (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(null, prefs.getString("auth_token", null))
            assertEquals("com.crm.chat.ui.auth.AuthActivity", shadowOf(activity).nextStartedActivity.component!!.className)
            waitUntil { work.getWorkInfosForUniqueWork("background_sync_work").get().single().state == WorkInfo.State.CANCELLED }
        }
    }

    @Test
    fun unreadNotificationShowsCountSenderAndTextAndGoesAwayWhenRead() {
        signIn()
        launchMain().use { controller ->
            val activity = controller.get()
            val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
            waitUntil { notifications.allNotifications.isNotEmpty() }
            val notification = notifications.allNotifications.single()
            assertEquals(1, notification.number)
            assertEquals("Иван Петров", notification.extras.getString("android.title"))
            assertEquals("Посмотри, пожалуйста, отчёт", notification.extras.getCharSequence("android.text").toString())

            val token = prefs.getString("auth_token", null)!!
            okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(stub.url() + "/api/chat/chats/501/messages/status/seen")
                .header("Authorization", "Bearer $token").header("x-api-key", "test-key")
                .post(okhttp3.RequestBody.Companion.run { """{"messageIds":[1005]}""".toByteArray().toRequestBody() })
                .build()).execute().close()
            activity.findViewById<android.view.View>(R.id.retryButton)!!.performClick()
            waitUntil { notifications.allNotifications.isEmpty() }
        }
    }
}
