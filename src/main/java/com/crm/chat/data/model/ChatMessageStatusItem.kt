/*
 * Gives one user's status for a message as a plain string with a timestamp.
 */
package com.crm.chat.data.model

data class ChatMessageStatusItem(
    val chatUserId: Long,
    val status: String,
    val createdAt: String
)
