/*
 * One user's reaction to a message, kept as a plain string.
 */
package com.crm.chat.data.model

data class ChatMessageReaction(
    val id: Long,
    val chatUserId: Long,
    val reaction: String,
    val createdAt: String
)
