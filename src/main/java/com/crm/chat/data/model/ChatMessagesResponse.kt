/*
 * Wraps one page of messages with the total count and a more-available flag.
 */
package com.crm.chat.data.model

data class ChatMessagesResponse(
    val messages: List<ChatMessage>,
    val totalCount: Int,
    val hasMore: Boolean
)
