package com.crm.chat.data.repository

import android.util.Log
import com.crm.chat.data.model.ChatMessage
import com.crm.chat.data.model.MarkMessagesReadRequest

suspend fun markMessagesAsRead(messageIds: List<Long>, repository: ChatRepository, chatId: Long): Result<List<ChatMessage>> {
        return try {
            val request = MarkMessagesReadRequest(messageIds)
            val response = repository.apiClient.getChatApiService().markMessagesAsRead(chatId, request)
            // A 2xx reply with no body still counts as failure, so success always carries a list,
            // possibly empty.
            if (response.isSuccessful) {
                // Возвращаем обновленные сообщения, если они есть в ответе
                response.body()?.let { messages ->
                    Result.success(messages)
                } ?: Result.failure(Exception("Empty response"))
            } else {
                // Only the HTTP status is reported; the error body is not read.
                Result.failure(Exception("Error: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error marking messages as read", e)
            Result.failure(e)
        }
    }
