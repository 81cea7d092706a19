/*
 * Describes one chat message; nullable lists separate missing data from empty, and replyTo nests a
 * full message.
 */
package com.crm.chat.data.model

data class ChatMessage(
    val id: Long,
    val chatId: Long,
    val chatUserId: Long,
    val text: String,
    val statuses: List<ChatMessageStatusItem>? = null,
    val files: List<ChatMessageFile>? = null,
    val replyTo: ChatMessage? = null,
    val reactions: List<ChatMessageReaction>? = null,
    val createdAt: String
)
