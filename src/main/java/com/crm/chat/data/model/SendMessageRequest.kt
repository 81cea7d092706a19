/*
 * Message type defaults to "text", and the file, reply and file-id fields default to null.
 */
package com.crm.chat.data.model

data class SendMessageRequest(
    val text: String,
    val messageType: String = "text",
    val fileUrl: String? = null,
    val replyToId: Long? = null,
    val fileIds: List<String>? = null
)
