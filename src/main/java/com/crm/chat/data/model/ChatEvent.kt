/*
 * Pairs an event type label and chat id with an untyped payload.
 */
package com.crm.chat.data.model

data class ChatEvent(
    val type: String,
    val chatId: Long,
    val data: Any
)
