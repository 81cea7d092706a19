package com.crm.chat

import com.crm.chat.ui.auth.AuthActivity
import com.crm.chat.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    @Test
    fun signInSavesTokenAndOpensChatList() {
        pointAtStub()
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.findViewById<android.widget.EditText>(R.id.emailEditText)!!.setText("anna@crm.test")
            activity.findViewById<android.widget.EditText>(R.id.passwordEditText)!!.setText("anna123")
            activity.findViewById<android.view.View>(R.id.loginButton)!!.performClick()
            waitUntil { activity.isFinishing }
            assertNotNull(prefs.getString("auth_token", null))
            assertEquals(12033923L, prefs.getLong("current_user_id", 0))
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
