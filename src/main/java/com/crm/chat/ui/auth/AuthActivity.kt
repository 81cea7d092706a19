/*
 * Runs the login screen. On start it prepares notifications, then either signs in again with the
 * email, password, server URL and API key kept in the "crm_chat_prefs" preferences, or shows the
 * manual form. Both paths call AuthViewModel, and one observer of loginState handles every result.
 * On success it stores the token and credentials and opens MainActivity. On error it tells a
 * failed auto-login from a failed manual one through isAutoLoginAttempt, while lastEmail and
 * lastPassword carry the typed or saved credentials from the request to the observer.
 */
package com.crm.chat.ui.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import com.crm.chat.R
import com.crm.chat.data.AppConstants
import com.crm.chat.databinding.ActivityAuthBinding
import com.crm.chat.ui.main.MainActivity
import com.crm.chat.ui.settings.SettingsActivity
import com.crm.chat.utils.NotificationHelper

class AuthActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAuthBinding
    private val viewModel: AuthViewModel by viewModels()
    /**
     * Set only by attemptAutoLogin and cleared on manual submit, success, error or showLoginForm.
     * It chooses which Error branch the observer takes.
     */
    private var isAutoLoginAttempt = false // Флаг для отслеживания попытки автовхода
    /**
     * Kept here because saveAuthData needs the credentials after Success, and the observer
     * receives only the auth response and server URL.
     */
    private var lastEmail: String? = null
    private var lastPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Создаем notification channel при старте приложения
        NotificationHelper.createNotificationChannel(this)
        // Проверяем разрешения на уведомления
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The notification permission prompt is only needed from Android 13 (TIRAMISU) upward,
            // and only when it has not been granted yet.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            }
        }
        // The binding must be inflated before setupViews and attemptAutoLogin, because both touch
        // views through it.
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This registers the loginState observer before any login call below, so the first result
        // is handled.
        setupViews()
        
        // Проверяем, сохранены ли учетные данные
        val prefs = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        // The stored token is only checked for presence. Auto-login signs in again with email and
        // password rather than reusing it.
        val authToken = prefs.getString("auth_token", null)
        val serverUrl = prefs.getString("server_url", null)
        val apiKey = prefs.getString("api_key", null)
        val savedEmail = prefs.getString("saved_email", null)
        val savedPassword = prefs.getString("saved_password", null)
        
        // Если есть сохраненные учетные данные, пытаемся авторизоваться
        if (authToken != null && serverUrl != null && apiKey != null && savedEmail != null && savedPassword != null) {
            attemptAutoLogin(savedEmail, savedPassword, serverUrl, apiKey)
        } else {
            // Показываем форму входа
            showLoginForm()
        }
    }

    /**
     * Hides the whole form so only the progress bar and title stay visible while the saved
     * credentials are tried.
     */
    private fun attemptAutoLogin(email: String, password: String, serverUrl: String, apiKey: String) {
        // Сохраняем данные для попытки входа
        isAutoLoginAttempt = true
        lastEmail = email
        lastPassword = password
        
        // Показываем индикатор загрузки
        binding.progressBar.visibility = View.VISIBLE
        binding.titleTextView.text = "Автоматический вход..."
        binding.descriptionTextView.visibility = View.GONE
        binding.emailInputLayout.visibility = View.GONE
        binding.passwordInputLayout.visibility = View.GONE
        binding.loginButton.visibility = View.GONE
        
        // Пытаемся авторизоваться
        viewModel.loginWithCustomServer(serverUrl, apiKey, email, password)
    }

    private fun showLoginForm() {
        isAutoLoginAttempt = false
        
        // Скрываем индикатор загрузки
        binding.progressBar.visibility = View.GONE
        
        // Показываем форму входа
        binding.titleTextView.text = getString(R.string.login_title)
        binding.descriptionTextView.visibility = View.VISIBLE
        binding.emailInputLayout.visibility = View.VISIBLE
        binding.passwordInputLayout.visibility = View.VISIBLE
        binding.loginButton.visibility = View.VISIBLE
        binding.loginButton.isEnabled = true
        // Restores the label that the Loading state replaced.
        binding.loginButton.text = "Войти"
    }

    /**
     * Also wires the observer, so it must run once before any login request.
     */
    private fun setupViews() {
        observeViewModel()

        binding.loginButton.setOnClickListener {
            // Email is trimmed but the password is sent as typed. A password made only of spaces
            // still fails the isBlank check below.
            val email = binding.emailEditText.text.toString().trim()
            val password = binding.passwordEditText.text.toString()

            if (email.isBlank()) {
                binding.errorTextView.text = "Введите email"
                binding.errorTextView.visibility = View.VISIBLE
                return@setOnClickListener
            }

            if (password.isBlank()) {
                binding.errorTextView.text = "Введите пароль"
                binding.errorTextView.visibility = View.VISIBLE
                return@setOnClickListener
            }

            // Сбрасываем флаг автовхода, так как пользователь сам ввел данные
            isAutoLoginAttempt = false
            
            // Запоминаем данные для сохранения после успешного входа
            lastEmail = email
            lastPassword = password

            val prefs = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
            val serverUrl = prefs.getString("server_url", null)
            val apiKey = prefs.getString("api_key", null)
            // A server URL and API key saved earlier take priority. Without both, the view model's
            // default login is used.
            if (serverUrl != null && apiKey != null) {
                viewModel.loginWithCustomServer(serverUrl, apiKey, email, password)
            } else {
                viewModel.login(email, password)
            }
        }

        // Any edit to either field clears a shown error.
        binding.emailEditText.doOnTextChanged { _, _, _, _ ->
            binding.errorTextView.visibility = View.GONE
        }

        binding.passwordEditText.doOnTextChanged { _, _, _, _ ->
            binding.errorTextView.visibility = View.GONE
        }

        binding.additionalSettingsButton.setOnClickListener {
            openAdditionalSettings()
        }
    }

    private fun observeViewModel() {
        // Tied to this activity's lifecycle, so results arrive only while the screen is active.
        viewModel.loginState.observe(this) { state ->
            when (state) {
                is AuthViewModel.LoginState.Loading -> {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.loginButton.isEnabled = false
                    binding.errorTextView.visibility = View.GONE
                    binding.loginButton.text = "Подключение..."
                }
                is AuthViewModel.LoginState.Success -> {
                    isAutoLoginAttempt = false
                    binding.progressBar.visibility = View.GONE
                    binding.loginButton.isEnabled = true
                    binding.loginButton.text = "Войти"
                    
                    // Проверяем, что токен не пустой
                    val token = state.authResponse.token
                    // A Success with a null or blank token is treated as a failure. The user stays
                    // here and nothing is saved.
                    if (token.isNullOrBlank()) {
                        binding.errorTextView.text = "Ошибка: сервер вернул пустой токен. Проверьте правильность email и пароля."
                        binding.errorTextView.visibility = View.VISIBLE
                        return@observe
                    }
                    
                    // Сохраняем учетные данные
                    val serverUrl = state.serverUrl
                    val userId = state.authResponse.userId
                    // If no credentials were recorded, empty strings are saved, which later fail
                    // the auto-login presence check only if they are null, not if they are empty.
                    saveAuthData(token, serverUrl, userId, lastEmail ?: "", lastPassword ?: "")

                    // Переходим в MainActivity
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return to login.
                    finish()
                }
                is AuthViewModel.LoginState.Error -> {
                    binding.progressBar.visibility = View.GONE
                    binding.loginButton.isEnabled = true
                    binding.loginButton.text = "Войти"
                    
                    // Manual-login errors show the view model's message both inline and as a
                    // toast. Auto-login errors bring back the form with a fixed message.
                    if (isAutoLoginAttempt) {
                        // Если это была попытка автовхода и она не удалась,
                        // показываем форму входа
                        isAutoLoginAttempt = false
                        // showLoginForm leaves errorTextView alone, so the message set next stays
                        // visible.
                        showLoginForm()
                        
                        // Показываем сообщение о том, что сохраненные данные не подошли
                        binding.errorTextView.text = "Автоматический вход не удался. Введите данные вручную."
                        binding.errorTextView.visibility = View.VISIBLE
                    } else {
                        // Обычная ошибка входа
                        binding.errorTextView.text = state.message
                        binding.errorTextView.visibility = View.VISIBLE
                        Toast.makeText(this, state.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun openAdditionalSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Called only after a non-blank token arrives, and overwrites all credential keys at once. The
     * write is asynchronous through apply.
     */
    private fun saveAuthData(token: String, serverUrl: String, userId: Long, email: String, password: String) {
        val prefs = getSharedPreferences("crm_chat_prefs", MODE_PRIVATE)
        
        // The API key already stored is kept. AppConstants.API_KEY is written only when none
        // exists, so after the first success the auto-login check always finds one.
        prefs.edit()
            .putString("auth_token", token)
            .putString("server_url", serverUrl)
            .putString("api_key", prefs.getString("api_key", null) ?: AppConstants.API_KEY)
            .putLong("current_user_id", userId)
            .putString("saved_email", email)
            .putString("saved_password", password)
            .apply()
    }
    
    companion object {
        /**
         * Identifies the notification permission request made in onCreate.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
    }
}
