package com.crm.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.crm.chat.ui.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    private fun ProfileActivity.field(id: Int) = findViewById<EditText>(id)!!

    @Test
    fun profileLoadsFromServerAndSavesEditsWithAvatar() {
        signIn()
        Robolectric.buildActivity(ProfileActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitUntil { activity.field(R.id.firstNameEditText).text.toString() == "Анна" }
            assertEquals("Смирнова", activity.field(R.id.lastNameEditText).text.toString())
            assertEquals("+7 900 000-00-01", activity.field(R.id.phoneEditText).text.toString())

            activity.findViewById<View>(R.id.avatarImageView)!!.performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult
            val avatar = File("stubs/data/photo.png")
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(avatar.absoluteFile)))
            assertEquals("Изображение выбрано", toast())

            activity.field(R.id.firstNameEditText).setText("Анюта")
            activity.field(R.id.phoneEditText).setText("+7 900 111-22-33")
            activity.findViewById<View>(R.id.saveButton)!!.performClick()
            waitUntil { activity.isFinishing }
            val user = stub.user(12033923)
            assertEquals("Анюта", user["firstName"].asString)
            assertEquals("+7 900 111-22-33", user["phone"].asString)
            val avatarUrl = callAs("anna@crm.test", "anna123", "GET", "/api/iam/users/12033923").let {
                com.google.gson.JsonParser.parseString(it).asJsonObject["avatarUrl"].asString
            }
            val stored = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(avatarUrl).build()).execute().body!!.bytes()
            assertTrue(avatar.readBytes().contentEquals(stored))
            assertEquals("Анюта Смирнова", prefs.getString("user_name", null))
        }
    }

    @Test
    fun profileFallsBackToCachedFieldsWhenTheServerFails() {
        signIn()
        prefs.edit().putString("user_name", "Анна Смирнова").putString("user_email", "cached@crm.test").commit()
        stub.failing = true
        Robolectric.buildActivity(ProfileActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitUntil { activity.field(R.id.emailEditText).text.toString() == "cached@crm.test" }
            assertEquals("Смирнова", activity.field(R.id.lastNameEditText).text.toString())
        }
    }
}
