/*
 * Wraps the single chat message that is carried by a new-message event.
 */
package com.crm.chat.data.model

data class NewMessageEvent(
    val message: ChatMessage
)
