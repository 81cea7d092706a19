/*
 * Sends an email and password to the login endpoint of ApiClient's authApiService on the IO
 * dispatcher and wraps the outcome in a Result instead of throwing. Both entry points build the
 * same LoginRequest and call the same endpoint. login logs each step, rejects a blank token, and
 * turns HTTP codes and network exceptions into Russian messages for the user. loginExtension
 * returns the parsed body as it is and passes caught exceptions through unchanged.
 */
package com.crm.chat.data.repository

import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.AuthResponse
import com.crm.chat.data.model.LoginRequest
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The injected client is the only state held here, so one login call doesn't affect another.
 */
class AuthRepository(private val apiClient: ApiClient) {

    suspend fun login(email: String, password: String): Result<AuthResponse> {
        // withContext moves the blocking network call off the caller's thread; the value of the
        // try/catch becomes the lambda's result, so every branch must end in a Result expression.
        return withContext(Dispatchers.IO) {
            try {
                android.util.Log.d("AuthRepository", "Начало авторизации для email: $email")
                
                val request = LoginRequest(email, password)

                android.util.Log.d("AuthRepository", "Отправка запроса на авторизацию")
                // A non-2xx status doesn't throw here; it is handled through isSuccessful below,
                // while network failures surface as exceptions caught at the end.
                val response = apiClient.authApiService.loginExtension(request)
                android.util.Log.d("AuthRepository", "Получен ответ: код=${response.code()}, успешный=${response.isSuccessful}")

                if (response.isSuccessful) {
                    val authResponse = response.body()
                    android.util.Log.d("AuthRepository", "Тело ответа: $authResponse")
                    if (authResponse != null) {
                        // Only whether the token is blank is logged; a non-blank token is replaced
                        // by a mask.
                        android.util.Log.d("AuthRepository", "Токен: ${if (authResponse.token.isBlank()) "пустой" else "***"}")
                        
                        // Проверяем что токен не пустой
                        if (authResponse.token.isBlank()) {
                            android.util.Log.e("AuthRepository", "Сервер вернул пустой токен")
                            // A successful status with a blank token still counts as a failed
                            // login, so callers never get success with a token that is empty or
                            // only whitespace.
                            Result.failure(Exception("Сервер вернул пустой токен. Проверьте правильность email и пароля."))
                        } else {
                            android.util.Log.d("AuthRepository", "Авторизация успешна")
                            Result.success(authResponse)
                        }
                    } else {
                        android.util.Log.e("AuthRepository", "Сервер вернул null в теле ответа")
                        Result.failure(Exception("Сервер вернул пустой ответ. Проверьте подключение к серверу и правильность URL."))
                    }
                } else {
                    // The error body can be read only once, so it is read before the when, and the
                    // else branch can quote it.
                    val errorBody = response.errorBody()?.string()
                    android.util.Log.e("AuthRepository", "Ошибка HTTP: код=${response.code()}, сообщение=${response.message()}, тело=$errorBody")

                    // For example, 503 hits the shared 502/503/504 branch and the message names
                    // 503; an unlisted code such as 418 falls to else, which adds the status
                    // message and the error body, or a fallback note when there is none.
                    val errorMessage = when (response.code()) {
                        400 -> "Некорректный запрос (400). Проверьте введенные данные и формат email."
                        401 -> "Неверный email или пароль (401). Проверьте правильность введенных данных."
                        403 -> "Доступ запрещен (403). Проверьте API ключ и права доступа."
                        404 -> "Сервер не найден (404). Проверьте URL сервера и подключение к сети."
                        405 -> "Метод не разрешен (405). Эндпоинт не существует или недоступен."
                        422 -> "Некорректные данные (422). Проверьте формат email и пароля."
                        500 -> "Ошибка сервера (500). Сервер временно недоступен, попробуйте позже."
                        502, 503, 504 -> "Проблемы с сервером (${response.code()}). Проверьте подключение к серверу."
                        else -> "Ошибка входа: ${response.code()} ${response.message()}\nДетали: ${errorBody ?: "Нет дополнительной информации"}"
                    }

                    Result.failure(Exception(errorMessage))
                }
            } catch (e: Exception) {
                android.util.Log.e("AuthRepository", "Исключение при авторизации", e)

                // UnknownHostException and SocketTimeoutException are subclasses of IOException,
                // so they must be checked first or they would get the generic network text.
                val errorMessage = when (e) {
                    is UnknownHostException -> "Нет подключения к серверу. Проверьте интернет-соединение и правильность URL."
                    is SocketTimeoutException -> "Таймаут соединения. Проверьте подключение к серверу и попробуйте снова."
                    is IOException -> "Ошибка сети. Проверьте подключение к интернету."
                    else -> "Неожиданная ошибка: ${e.message}"
                }

                // The new exception carries only the mapped text, and the original stack trace is
                // kept only in the log above.
                Result.failure(Exception(errorMessage))
            }
        }
    }

    /**
     * Same request as login, but with no logging and no token check, so a blank token is returned
     * as success.
     */
    suspend fun loginExtension(email: String, password: String): Result<AuthResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val request = LoginRequest(email, password)
                val response = apiClient.authApiService.loginExtension(request)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        Result.success(body)
                    } else {
                        Result.failure(Exception("Empty response body"))
                    }
                } else {
                    // Only four codes are mapped here; 400, 422 and 502–504 fall to the generic
                    // else text.
                    val errorMessage = when (response.code()) {
                        401 -> "Неверный email или пароль"
                        403 -> "Доступ запрещен"
                        404 -> "Сервер не найден"
                        500 -> "Ошибка сервера"
                        else -> "Ошибка входа: ${response.code()} ${response.message()}"
                    }
                    Result.failure(Exception(errorMessage))
                }
            } catch (e: Exception) {
                // The caught exception is returned as is, so callers see raw network exception
                // types and messages rather than login's mapped text.
                Result.failure(e)
            }
        }
    }

}
