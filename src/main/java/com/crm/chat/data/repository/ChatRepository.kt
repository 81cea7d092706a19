/*
 * Wraps the chat server's REST calls for the screens. Each ChatRepository method builds its
 * request, hands a Retrofit call to execute, and gets back a Result whose failure carries either
 * the HTTP code or the thrown exception. The internal top-level helpers execute and filePart are
 * shared, and UserRepository calls them too. Uploads read a content Uri into a multipart part
 * through filePart. downloadFile skips Retrofit: it sends a plain OkHttp request with the
 * X-Api-Key header and writes the body into the app's cache directory.
 */
package com.crm.chat.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.api.User
import com.crm.chat.data.model.Chat
import com.crm.chat.data.model.ChatMessage
import com.crm.chat.data.model.ChatMessagesResponse
import com.crm.chat.data.model.ChatProvider
import com.crm.chat.data.model.CreateExternalChatRequest
import com.crm.chat.data.model.CreateGroupChatRequest
import com.crm.chat.data.model.CreatePersonalChatRequest
import com.crm.chat.data.model.FileUploadResponse
import com.crm.chat.data.model.MarkMessagesReadRequest
import com.crm.chat.data.model.SendMessageRequest
import com.crm.chat.data.model.UpdateMessageRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Every call goes through the ApiClient's ChatApiService and returns Result: a non-2xx reply
 * becomes a failure naming the code, and an exception becomes a failure too.
 */
class ChatRepository(val apiClient: ApiClient) {

    /**
     * The server address without a trailing slash, so "$baseUrl/api/..." has a single one.
     */
    val baseUrl: String = apiClient.baseUrl.trimEnd('/')

    /**
     * This is a getter, not a stored value, so chatApiService is read from apiClient on every call
     * and each request uses whatever service apiClient holds at that moment.
     */
    private val api get() = apiClient.chatApiService

    private companion object {
        const val TAG = "ChatRepository"
    }

    suspend fun getChats(): Result<List<Chat>> = execute(TAG, "loading chats") { api.getChats() }

    suspend fun getChat(chatId: Long): Result<Chat> = execute(TAG, "loading chat") { api.getChat(chatId) }

    /**
     * limit is passed to the server unchanged; callers that leave it out ask for 50 messages.
     */
    suspend fun getChatMessages(chatId: Long, limit: Int = 50): Result<ChatMessagesResponse> =
        execute(TAG, "loading messages") { api.getChatMessages(chatId, limit) }

    suspend fun sendMessage(chatId: Long, request: SendMessageRequest): Result<ChatMessage> =
        execute(TAG, "sending message") { api.sendMessage(chatId, request) }

    suspend fun updateMessage(chatId: Long, messageId: Long, request: UpdateMessageRequest): Result<ChatMessage> =
        execute(TAG, "editing message") { api.updateMessage(chatId, messageId, request) }

    /**
     * Passing Unit as emptyBody lets a 2xx reply with no body, such as 204, count as success;
     * without it execute would return the "Empty response" failure.
     */
    suspend fun deleteMessage(chatId: Long, messageId: Long): Result<Unit> =
        execute(TAG, "deleting message", Unit) { api.deleteMessage(chatId, messageId) }

    suspend fun getUsers(search: String?): Result<List<User>> =
        execute(TAG, "loading users") { api.getUsers(search = search) }

    suspend fun createPersonalChat(providerId: Long, companionId: Long): Result<Chat> =
        execute(TAG, "creating personal chat") { api.createPersonalChat(CreatePersonalChatRequest(providerId, companionId)) }

    suspend fun createGroupChat(providerId: Long, participantIds: List<Long>, title: String, entityId: Long?): Result<Chat> =
        execute(TAG, "creating group chat") { api.createGroupChat(CreateGroupChatRequest(providerId, participantIds, title, entityId)) }

    suspend fun createExternalChat(title: String, entityId: Long?): Result<Chat> =
        execute(TAG, "creating external chat") { api.createExternalChat(CreateExternalChatRequest(title, entityId)) }

    /**
     * Unit is passed as emptyBody for the same reason as in deleteMessage.
     */
    suspend fun deleteChat(chatId: Long): Result<Unit> = execute(TAG, "deleting chat", Unit) { api.deleteChat(chatId) }

    /**
     * Sends the picked content as one "file" part and returns the stored files.
     */
    suspend fun uploadFile(uri: Uri, contentResolver: ContentResolver): Result<List<FileUploadResponse>> =
        execute(TAG, "uploading file") { api.uploadFile(filePart(uri, contentResolver)) }.map { it.files }

    /**
     * Runs its blocking OkHttp call on Dispatchers.IO, so any caller, the main thread included, may
     * call it; every failure, including I/O errors, comes back as Result.failure.
     */
    suspend fun downloadFile(downloadUrl: String, fileName: String, context: Context): Result<File> = withContext(Dispatchers.IO) {
        // Everything from building the request to writing the file sits inside this try, so an
        // invalid URL (Request.Builder.url throws IllegalArgumentException), a network error or a
        // write error all come back as Result.failure.
        try {
            Log.d("ChatRepository", "Download request URL: $downloadUrl")
            Log.d("ChatRepository", "Download file name: $fileName")

            val request = okhttp3.Request.Builder()
                .url(downloadUrl)
                .addHeader("X-Api-Key", apiClient.apiKey ?: "") // Добавляем X-Api-Key в заголовки
                .build()

            Log.d("ChatRepository", "Request headers: X-Api-Key=${if (apiClient.apiKey.isNullOrEmpty()) "<none>" else "***"}")

            // execute() blocks the thread until the reply arrives, which is why the whole method
            // runs under withContext(Dispatchers.IO).
            val response = apiClient.getOkHttpClientInstance().newCall(request).execute()
            Log.d("ChatRepository", "Response code: ${response.code}")
            Log.d("ChatRepository", "Response message: ${response.message}")

            // On a non-2xx reply the error body is read only for the log, and the failure message
            // carries the code and the reason phrase, e.g. "Download failed: 404 - Not Found".
            if (!response.isSuccessful) {
                Log.e("ChatRepository", "Download failed with code: ${response.code}, message: ${response.message}")
                Log.e("ChatRepository", "Error response body: ${response.body?.string()}")
                return@withContext Result.failure(Exception("Download failed: ${response.code} - ${response.message}"))
            }

            val inputStream = response.body?.byteStream()
            if (inputStream == null) {
                Log.e("ChatRepository", "Empty response body")
                return@withContext Result.failure(Exception("Empty response body"))
            }

            // Создаем временный файл в кэше
            val cacheDir = context.cacheDir.canonicalFile
            // The cached copy is named "temp_" plus fileName, so a second download with the same
            // name overwrites the first.
            val cacheFile = File(cacheDir, "temp_$fileName")
            // Keeps the file inside the cache directory. cacheDir is already canonical, so its
            // path compares like for like with the file's canonical path. For fileName "a/../../x"
            // the path resolves above the cache and the check fails. The added separator stops a
            // sibling such as "cache2" from passing a prefix test against "cache".
            if (!cacheFile.canonicalPath.startsWith(cacheDir.path + File.separator)) {
                Log.e("ChatRepository", "Invalid file name: $fileName")
                return@withContext Result.failure(Exception("Invalid file name"))
            }
            // use closes the output even when copyTo throws partway through.
            cacheFile.outputStream().use { output ->
                inputStream.copyTo(output)
            }

            Log.d("ChatRepository", "File saved to cache: ${cacheFile.absolutePath}, size: ${cacheFile.length()} bytes")
            Result.success(cacheFile)
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error downloading file", e)
            Result.failure(e)
        }
    }

    suspend fun getChatProviders(): Result<List<ChatProvider>> {
        return try {
            Result.success(emptyList())
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error getting chat providers", e)
            Result.failure(e)
        }
    }

    /**
     * Keeps the same rules as execute without an emptyBody: a 2xx reply with no body is an "Empty
     * response" failure, a non-2xx reply is a failure naming the code, and exceptions are logged
     * under "ChatRepository".
     */
    suspend fun markMessagesAsRead(chatId: Long, messageIds: List<Long>): Result<List<ChatMessage>> {
        return try {
            val request = MarkMessagesReadRequest(messageIds)
            val response = apiClient.chatApiService.markMessagesAsRead(chatId, request)
            if (response.isSuccessful) {
                // Возвращаем обновленные сообщения, если они есть в ответе
                response.body()?.let { messages ->
                    Result.success(messages)
                } ?: Result.failure(Exception("Empty response"))
            } else {
                Result.failure(Exception("Error: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error marking messages as read", e)
            Result.failure(e)
        }
    }
}

/**
 * Runs one API call for a repository: a 2xx reply without a body is a failure unless the call
 * expects none (emptyBody), a non-2xx reply is a failure naming the code, and an exception is
 * logged under tag and returned as a failure.
 */
internal suspend fun <T> execute(tag: String, action: String, emptyBody: T? = null, call: suspend () -> Response<T>): Result<T> {
    return try {
        val response = call()
        // On a 2xx reply the body is used first, and emptyBody only when the body is null; the
        // result fails only when both are null. So a 204 from deleteMessage becomes success(Unit),
        // while getChats with no body fails with "Empty response".
        if (response.isSuccessful) {
            (response.body() ?: emptyBody)?.let { Result.success(it) } ?: Result.failure(Exception("Empty response"))
        } else {
            // Only the status code goes into the failure; the error body is not read.
            Result.failure(Exception("Error: ${response.code()}"))
        }
    } catch (e: Exception) {
        // action completes the log line, e.g. "Error loading chats". The exception itself is
        // returned unchanged so callers can inspect it.
        Log.e(tag, "Error $action", e)
        Result.failure(e)
    }
}

/**
 * Reads the name, type and bytes of picked content into a multipart "file" part, off the main
 * thread.
 */
internal suspend fun filePart(uri: Uri, contentResolver: ContentResolver): MultipartBody.Part = withContext(Dispatchers.IO) {
    // The name comes from the provider's DISPLAY_NAME column. If the query yields nothing, the
    // Uri's last path segment is used, and "file" is the last fallback.
    val name = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 when the column is absent, and moveToFirst is false on an
        // empty cursor; either case gives null and falls through to the fallbacks.
        if (cursor.moveToFirst() && index >= 0) cursor.getString(index) else null
    } ?: uri.lastPathSegment ?: "file"
    // Content with no known type is sent as application/octet-stream.
    val type = contentResolver.getType(uri) ?: "application/octet-stream"
    // The whole content is read into memory at once. When the provider gives no stream, the
    // exception thrown here becomes a failure inside execute.
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalArgumentException("Cannot read $uri")
    // "file" is the form field name, used for both chat uploads and avatars.
    MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaTypeOrNull()))
}
