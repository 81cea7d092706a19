package com.crm.chat

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.crm.chat.data.AppConstants
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.repository.AuthRepository
import com.crm.chat.ui.auth.AuthActivity
import com.crm.chat.ui.auth.AuthViewModel
import com.crm.chat.ui.main.MainActivity
import com.crm.chat.ui.settings.SettingsActivity
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    private fun AuthActivity.type(email: String, password: String) {
        findViewById<EditText>(R.id.emailEditText)!!.setText(email)
        findViewById<EditText>(R.id.passwordEditText)!!.setText(password)
        findViewById<View>(R.id.loginButton)!!.performClick()
    }

    private fun AuthActivity.error() = findViewById<TextView>(R.id.errorTextView)!!

    @Test
    fun signInSavesTokenAndOpensChatList() {
        pointAtStub()
        val logged = mutableListOf<String>()
        val okHttpLog = java.util.logging.Logger.getLogger(okhttp3.OkHttpClient::class.java.name)
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertTrue(android.Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
            activity.type("anna@crm.test", "anna123")
            waitUntil { activity.isFinishing }
            // The log tells of the call, never of the password or the token.
            assertTrue(logged.any { "login-ext" in it })
            assertTrue(logged.none { "anna123" in it || prefs.getString("auth_token", null)!! in it })
            okHttpLog.removeHandler(handler)
            assertEquals(12033923L, prefs.getLong("current_user_id", 0))
            assertEquals("test-key", prefs.getString("api_key", null))
            assertEquals("anna@crm.test", prefs.getString("saved_email", null))
            assertTrue(stub.chat(501) != null && prefs.getString("auth_token", null)!!.isNotBlank())
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun signInShowsMessagesForEmptyFieldsAndWrongPassword() {
        pointAtStub()
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.type("", "anna123")
            assertEquals("Введите email", activity.error().text.toString())
            activity.type("anna@crm.test", " ")
            assertEquals("Введите пароль", activity.error().text.toString())
            activity.type("anna@crm.test", "wrong")
            waitUntil { activity.error().shown() }
            assertTrue(activity.error().text.startsWith("Неверный email или пароль (401)"))
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun savedCredentialsSignInByThemselvesAndFailureBringsTheFormBack() {
        signIn()
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            waitUntil { controller.get().isFinishing }
            assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        }
        prefs.edit().putString("saved_password", "changed").commit()
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            waitUntil { activity.error().shown() }
            assertEquals("Автоматический вход не удался. Введите данные вручную.", activity.error().text.toString())
            assertTrue(activity.findViewById<View>(R.id.emailInputLayout)!!.shown())
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun connectionSettingsPointSignInAtTheChosenServer() {
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            controller.get().findViewById<View>(R.id.additionalSettingsButton)!!.performClick()
            assertEquals(SettingsActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        }
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val url = activity.findViewById<EditText>(R.id.serverUrlEditText)!!
            val key = activity.findViewById<EditText>(R.id.apiKeyEditText)!!
            assertEquals(AppConstants.SERVER_URL, url.text.toString())
            assertEquals(AppConstants.API_KEY, key.text.toString())
            url.setText(stub.url())
            key.setText("my-key")
            activity.findViewById<View>(R.id.saveButton)!!.performClick()
            assertTrue(activity.isFinishing)
        }
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            controller.get().type("olga@crm.test", "olga123")
            waitUntil { controller.get().isFinishing }
            assertEquals(12033925L, prefs.getLong("current_user_id", 0))
        }
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { controller ->
            assertEquals(stub.url(), controller.get().findViewById<EditText>(R.id.serverUrlEditText)!!.text.toString())
            assertEquals("my-key", controller.get().findViewById<EditText>(R.id.apiKeyEditText)!!.text.toString())
        }
        prefs.edit().clear().putString("server_url", "127.0.0.1:1").putString("api_key", "my-key").commit()
        Robolectric.buildActivity(AuthActivity::class.java).setup().use { controller ->
            controller.get().type("olga@crm.test", "olga123")
            assertEquals("URL сервера должен начинаться с http:// или https://", controller.get().error().text.toString())
        }
    }

    @Test
    fun loginWithCustomServerChecksKeyAndUrlFirst() {
        val viewModel = AuthViewModel()
        val cases = listOf(
            listOf(stub.url(), " ", "a@b.c", "p") to "API ключ обязателен для подключения к серверу",
            listOf(stub.url(), "k", "", "p") to "Электронная почта обязательна для авторизации",
            listOf(stub.url(), "k", "a@b.c", "") to "Пароль обязателен для авторизации",
            listOf("", "k", "a@b.c", "p") to "URL сервера обязателен для подключения",
            listOf("ftp://host", "k", "a@b.c", "p") to "URL сервера должен начинаться с http:// или https://"
        )
        for ((args, message) in cases) {
            viewModel.loginWithCustomServer(args[0], args[1], args[2], args[3])
            assertEquals(AuthViewModel.LoginState.Error(message), viewModel.loginState.value)
        }
    }

    /** A server that answers every call with one status and body. */
    private fun answering(status: Int, body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Test
    fun authRepositoryTurnsEachFailureIntoItsMessage() {
        val cases = listOf(
            403 to "{}" to "Доступ запрещен (403). Проверьте API ключ и права доступа.",
            503 to "{}" to "Проблемы с сервером (503). Проверьте подключение к серверу.",
            200 to """{"token":" ","userId":1,"subdomain":"s","accountId":1}""" to
                "Сервер вернул пустой токен. Проверьте правильность email и пароля."
        )
        for ((answer, message) in cases) {
            val server = answering(answer.first, answer.second)
            try {
                val result = runBlocking { AuthRepository(ApiClient("http://127.0.0.1:${server.address.port}")).login("a@b.c", "p") }
                assertEquals(message, result.exceptionOrNull()!!.message)
            } finally {
                server.stop(0)
            }
        }
        val teapot = answering(418, "nope")
        try {
            val result = runBlocking { AuthRepository(ApiClient("http://127.0.0.1:${teapot.address.port}")).login("a@b.c", "p") }
            assertTrue(result.exceptionOrNull()!!.message!!.startsWith("Ошибка входа: 418"))
            assertTrue(result.exceptionOrNull()!!.message!!.endsWith("Детали: nope"))
        } finally {
            teapot.stop(0)
        }
        stub.close()
        val down = runBlocking { AuthRepository(ApiClient(stub.url())).login("a@b.c", "p") }
        assertEquals("Ошибка сети. Проверьте подключение к интернету.", down.exceptionOrNull()!!.message)
    }
}
