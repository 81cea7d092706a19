package com.crm.chat.data.repository

import android.util.Log
import com.crm.chat.data.model.ChatProvider

/**
 * Always succeeds with an empty list; the catch branch cannot be reached by the shown body.
 */
suspend fun getChatProviders(): Result<List<ChatProvider>> {
        return try {
            Result.success(emptyList())
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error getting chat providers", e)
            Result.failure(e)
        }
    }
