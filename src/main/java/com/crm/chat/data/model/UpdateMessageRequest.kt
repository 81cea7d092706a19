package com.crm.chat.data.model

/**
 * Only the text of a message can be edited.
 */
data class UpdateMessageRequest(
    val text: String
)
