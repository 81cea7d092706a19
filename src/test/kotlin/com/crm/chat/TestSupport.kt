package com.crm.chat

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.work.impl.WorkManagerImpl
import com.crm.chat.ui.main.MainViewModel
import com.crm.stub.CrmStubServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import android.widget.ListView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.nio.file.Path

/**
 * Each test gets a fresh stand-in server, seeded from stubs/data, and a fresh shared chat-list
 * view model; the app is pointed at the server as the settings screen does it.
 */
abstract class AppTest {
    lateinit var stub: CrmStubServer
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)

    @Before
    fun startStub() {
        stub = CrmStubServer(Path.of(System.getProperty("stub.data", "stubs/data")), 0)
        // Shared singletons outlive a test in Robolectric's sandbox: start each test without them.
        MainViewModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun stopStub() {
        stub.close()
    }

    /** What SettingsActivity writes: the stand-in server's URL and an API key. */
    fun pointAtStub() {
        prefs.edit().putString("server_url", stub.url()).putString("api_key", "test-key").commit()
    }

    /** A signed-in user as AuthActivity leaves it. */
    fun signIn(email: String = "anna@crm.test", password: String = "anna123", userId: Long = 12033923L) {
        pointAtStub()
        val token = loginToken(email, password)
        prefs.edit().putString("auth_token", token).putLong("current_user_id", userId)
            .putString("saved_email", email).putString("saved_password", password).commit()
    }

    fun loginToken(email: String, password: String): String {
        val body = """{"email":"$email","password":"$password"}""".toRequestBody("application/json".toMediaType())
        val request = okhttp3.Request.Builder().url(stub.url() + "/api/iam/auth/login-ext").post(body).build()
        okhttp3.OkHttpClient().newCall(request).execute().use { response ->
            return com.google.gson.JsonParser.parseString(response.body!!.string()).asJsonObject["token"].asString
        }
    }

    /** Pumps the main looper until the condition holds (network answers arrive on other threads). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        check(condition()) { "condition not met in $timeoutMs ms" }
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Lets the main looper's clock run on, firing delayed work such as polling. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    fun View.shown() = visibility == View.VISIBLE

    fun clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
    }

    /** Another user's call to the stand-in server, as that user's app would make it. */
    fun callAs(email: String, password: String, method: String, path: String, json: String? = null): String {
        val body = json?.toRequestBody("application/json".toMediaType())
        val request = okhttp3.Request.Builder().url(stub.url() + path).method(method, body)
            .header("Authorization", "Bearer " + loginToken(email, password)).header("x-api-key", "test-key").build()
        okhttp3.OkHttpClient().newCall(request).execute().use { return it.body!!.string() }
    }

    fun latestDialog(): android.app.Dialog = ShadowDialog.getLatestDialog()

    /** Clicks an item of the popup menu that is showing, by its title. */
    fun clickPopupItem(title: String) {
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
