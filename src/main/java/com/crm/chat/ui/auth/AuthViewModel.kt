/*
 * Runs a login screen's sign-in and reports its progress as LoginState values through LiveData.
 * Each entry point first checks its inputs and reports any problem as Error, without ever entering
 * Loading. It then sets Loading, builds a client and repository in viewModelScope, and maps the
 * repository's Result to Success or Error. Both paths share one flow and differ only in where the
 * server address and key come from.
 */
package com.crm.chat.ui.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.crm.chat.data.AppConstants
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.AuthResponse
import com.crm.chat.data.repository.AuthRepository

import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    /**
     * Only this class writes to this backing field, while observers get the read-only loginState.
     * It has no initial value, so observers receive nothing until the first login call.
     */
    private val _loginState = MutableLiveData<LoginState>()
    val loginState: LiveData<LoginState> = _loginState
    
    private val apiClient = ApiClient("")
    private val authRepository = AuthRepository(apiClient)
    
    /**
     * Success carries the server URL so the caller knows which server issued the token.
     */
    sealed class LoginState {
        data class Success(val authResponse: AuthResponse, val serverUrl: String) : LoginState()
        data class Error(val message: String) : LoginState()
        object Loading : LoginState()
    }
    
    /**
     * The !! assertions inside the coroutine rely on validateInput having already rejected null or
     * blank email and password.
     */
    fun login(email: String?, password: String?) {
        val validationError = validateInput(email, password)
        if (validationError != null) {
            _loginState.value = LoginState.Error(validationError)
            return
        }
        
        _loginState.value = LoginState.Loading
        
        // The coroutine is cancelled when the ViewModel is cleared. A second call made while one
        // is still running starts another coroutine, and whichever finishes last sets the final
        // state.
        viewModelScope.launch {
            try {
                // Автоматически настраиваем API клиент для сервера по умолчанию
                // Используем встроенный API ключ, пользователю не нужно его вводить
                // A fresh client and repository are built on every call, so the apiClient and
                // authRepository fields are not used by this login path.
                val updatedApiClient = ApiClient("https://crm.example", AppConstants.API_KEY)
                val updatedRepository = AuthRepository(updatedApiClient)
                
                val result = updatedRepository.login(email!!, password!!)
                
                result.fold(
                    onSuccess = { authResponse ->
                        // Проверяем, что токен получен
                        if (!authResponse.token.isNullOrBlank()) {
                            _loginState.value = LoginState.Success(authResponse, "https://crm.example")
                        } else {
                            _loginState.value = LoginState.Error("Сервер вернул пустой токен. Проверьте правильность email и пароля.")
                        }
                    },
                    onFailure = { error ->
                        val errorMessage = error.message ?: "Ошибка входа. Проверьте подключение к серверу и правильность введенных данных."
                        _loginState.value = LoginState.Error(errorMessage)
                    }
                )
            } catch (e: Exception) {
                // This catch handles exceptions thrown outside the Result, for example by the
                // client or repository constructors.
                _loginState.value = LoginState.Error("Неожиданная ошибка: ${e.message}. Попробуйте перезапустить приложение.")
            }
        }
    }
    
    /**
     * This follows the same flow as login, but the client uses the URL and key the user typed, and
     * Success reports that URL.
     */
    fun loginWithCustomServer(serverUrl: String?, apiKey: String?, email: String?, password: String?) {
        val validationError = validateInput(serverUrl, apiKey, email, password)
        if (validationError != null) {
            _loginState.value = LoginState.Error(validationError)
            return
        }
        
        _loginState.value = LoginState.Loading
        
        viewModelScope.launch {
            try {
                // Настраиваем API клиент с введёнными пользователем данными
                val updatedApiClient = ApiClient(serverUrl!!, apiKey!!)
                val updatedRepository = AuthRepository(updatedApiClient)
                
                val result = updatedRepository.login(email!!, password!!)
                
                result.fold(
                    onSuccess = { authResponse ->
                        if (!authResponse.token.isNullOrBlank()) {
                            // The !! on the client line smart-casts the serverUrl parameter, so it
                            // is non-null here.
                            _loginState.value = LoginState.Success(authResponse, serverUrl)
                        } else {
                            _loginState.value = LoginState.Error("Сервер вернул пустой токен. Проверьте правильность email и пароля.")
                        }
                    },
                    onFailure = { error ->
                        val errorMessage = error.message ?: "Ошибка входа. Проверьте подключение к серверу и правильность введенных данных."
                        _loginState.value = LoginState.Error(errorMessage)
                    }
                )
            } catch (e: Exception) {
                _loginState.value = LoginState.Error("Неожиданная ошибка: ${e.message}. Попробуйте перезапустить приложение.")
            }
        }
    }
    
    /**
     * Returns the first failing message, or null when both fields are valid. For example, email "
     * " with password null yields the email message.
     */
    private fun validateInput(email: String?, password: String?): String? {
        return when {
            email.isNullOrBlank() -> "Электронная почта обязательна для авторизации"
            password.isNullOrBlank() -> "Пароль обязателен для авторизации"
            else -> null
        }
    }
    
    /**
     * Checks run in a fixed order: API key, email, password, URL presence, then scheme. With every
     * field blank, only the API key message is shown.
     */
    private fun validateInput(serverUrl: String?, apiKey: String?, email: String?, password: String?): String? {
        return when {
            apiKey.isNullOrBlank() -> "API ключ обязателен для подключения к серверу"
            email.isNullOrBlank() -> "Электронная почта обязательна для авторизации"
            password.isNullOrBlank() -> "Пароль обязателен для авторизации"
            serverUrl.isNullOrBlank() -> "URL сервера обязателен для подключения"
            !serverUrl.startsWith("http://") && !serverUrl.startsWith("https://") -> 
                "URL сервера должен начинаться с http:// или https://"
            else -> null
        }
    }
}
