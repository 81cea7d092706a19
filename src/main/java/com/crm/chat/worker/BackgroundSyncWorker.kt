package com.crm.chat.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.crm.chat.data.api.ApiClient
import com.crm.chat.data.model.Chat
import com.crm.chat.data.model.ChatMessage
import com.crm.chat.data.repository.ChatRepository
import com.crm.chat.utils.NotificationHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background sync worker that runs periodically to fetch new messages
 * even when app is not running
 */
class BackgroundSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Get stored auth data
            val sharedPrefs = applicationContext.getSharedPreferences("crm_chat_prefs", Context.MODE_PRIVATE)
            val authToken = sharedPrefs.getString("auth_token", null)
            val serverUrl = sharedPrefs.getString("server_url", null)
            val apiKey = sharedPrefs.getString("api_key", null)
            // The fallback id applies when no user id has been stored; messages with that
            // chatUserId are treated as the user's own and never reported.
            val currentUserId = sharedPrefs.getLong("current_user_id", 12033923L)
            
            // If not authenticated, skip background sync
            if (authToken.isNullOrEmpty() || serverUrl.isNullOrEmpty() || apiKey.isNullOrEmpty()) {
                // Success rather than retry, so a signed-out device does not keep rescheduling
                // attempts.
                return@withContext Result.success()
            }
            
            // Initialize API client
            val apiClient = ApiClient(
                baseUrl = serverUrl,
                apiKey = apiKey,
                token = authToken
            )
            
            val chatRepository = ChatRepository(apiClient)
            
            // Load all chats
            val chatsResult = chatRepository.getChats()
            
            // Only a failed chat list triggers a retry; a failed user list below just yields no
            // avatars.
            if (chatsResult.isFailure) {
                println("Background sync: Failed to load chats: ${chatsResult.exceptionOrNull()?.message}")
                return@withContext Result.retry()
            }
            
            val chats = chatsResult.getOrDefault(emptyList())
            println("Background sync: Loaded ${chats.size} chats")
            
            // Fetch user data
            val usersResult = chatRepository.getUsers(null)
            val users = usersResult.getOrDefault(emptyList())
            println("Background sync: Loaded ${users.size} users")
            if (users.isNotEmpty()) {
                println("Background sync: Sample user: ${users.first().id} - ${users.first().firstName} ${users.first().lastName}")
            }
            
            // Cache all user avatars for faster loading
            println("DEBUG: BackgroundSyncWorker caching ${users.size} user avatars")
            // Users without an avatarUrl are skipped entirely.
            users.forEach { user ->
                user.avatarUrl?.let { 
                    val cacheFile = getAvatarCacheFile(applicationContext, user.id)
                    // isAvatarUpToDate only checks existence, so any cached file is kept even if
                    // the URL changed.
                    val shouldDownload = !cacheFile.exists() || !isAvatarUpToDate(cacheFile, it)
                    
                    if (shouldDownload) {
                        println("DEBUG: Downloading avatar for user ${user.id}")
                        NotificationHelper.cacheUserAvatar(applicationContext, user)
                    } else {
                        println("DEBUG: Avatar already cached and up-to-date for user ${user.id}")
                    }
                }
            }
            
            // Check for new messages in each chat
            var totalNewMessages = 0
            // Collected for the notification posted below, which tells of the newest of them.
            val chatsWithNewMessages = mutableListOf<Pair<Chat, List<ChatMessage>>>()
            
            for (chat in chats) {
                try {
                    // Only the 10 messages returned per chat are checked, so older unseen messages
                    // beyond them are never counted.
                    val messagesResult = chatRepository.getChatMessages(chat.id, limit = 10)
                    
                    if (messagesResult.isSuccess) {
                        val messagesResponse = messagesResult.getOrNull()
                        val allMessages = messagesResponse?.messages ?: emptyList()
                        
                        // Filter for new messages from other users that haven't been notified yet
                        val newMessagesForThisChat = allMessages.filter { message ->
                            val isFromOtherUser = message.chatUserId != currentUserId
                            // Relies on message ids growing over time; an id at or below the
                            // stored maximum is treated as already seen.
                            val isNew = isMessageNew(message, chat.id, sharedPrefs)
                            isFromOtherUser && isNew
                        }
                        
                        if (newMessagesForThisChat.isNotEmpty()) {
                            // The marker is written before anything is shown, so a crash after
                            // this point loses these messages for good.
                            chatsWithNewMessages.add(chat to newMessagesForThisChat)
                            totalNewMessages += newMessagesForThisChat.size
                            
                            // Mark these messages as notified
                            markMessagesAsNotified(newMessagesForThisChat, chat.id, sharedPrefs)
                        }
                    }
                } catch (e: Exception) {
                    // A failure in one chat is logged and skipped; it does not turn the whole run
                    // into a retry.
                    println("Background sync: Error checking chat ${chat.id}: ${e.message}")
                    // Continue with other chats even if one fails
                }
            }
            
            println("Background sync: Found $totalNewMessages new messages across ${chatsWithNewMessages.size} chats")
            
            // Tell the user: how many new messages, who wrote the newest one, and what
            chatsWithNewMessages.flatMap { (chat, messages) -> messages.map { chat to it } }
                .maxByOrNull { it.second.createdAt }
                ?.let { (chat, message) ->
                    val chatUser = chat.users?.find { it.id == message.chatUserId }
                    val sender = users.find { it.id == (chatUser?.userId ?: message.chatUserId) }
                    NotificationHelper.updateAppIconBadge(applicationContext, totalNewMessages, chatUser?.name ?: sender?.name, message.text, sender?.avatarUrl)
                }
            
            return@withContext Result.success()
        } catch (e: Exception) {
            println("Background sync: Unexpected error: ${e.message}")
            // Retry if there's an error
            return@withContext Result.retry()
        }
    }
    
    /**
     * Check if a message is new (hasn't been notified yet)
     */
    private fun isMessageNew(message: ChatMessage, chatId: Long, prefs: android.content.SharedPreferences): Boolean {
        // With no stored value every message with id above 0 counts as new, so the first run
        // reports all fetched messages.
        val lastNotifiedMessageId = prefs.getLong("last_notified_message_$chatId", 0L)
        return message.id > lastNotifiedMessageId
    }
    
    /**
     * Mark messages as notified by updating the last notified message ID for the chat
     */
    private fun markMessagesAsNotified(messages: List<ChatMessage>, chatId: Long, prefs: android.content.SharedPreferences) {
        // An empty list leaves the stored marker unchanged.
        val maxMessageId = messages.maxOfOrNull { it.id } ?: return
        // apply() writes asynchronously; the in-memory value is visible to later reads at once.
        prefs.edit().putLong("last_notified_message_$chatId", maxMessageId).apply()
    }
    
    /**
     * Get the file path for cached avatar
     */
    private fun getAvatarCacheFile(context: Context, userId: Long): File {
        // The cache directory may be cleared by the system, which only causes avatars to be
        // downloaded again.
        val cacheDir = File(context.cacheDir, "user_avatars")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // One file per user id, so a new avatar for the same user overwrites the old path.
        return File(cacheDir, "avatar_$userId.png")
    }
    
    /**
     * Check if cached avatar is still up-to-date
     */
    private fun isAvatarUpToDate(cacheFile: File, avatarUrl: String): Boolean {
        // Only checks if the file exists
        return cacheFile.exists()
    }
}
