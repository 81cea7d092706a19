/*
 * Attachment metadata; size and type may be null, but the download URL may not.
 */
package com.crm.chat.data.model

data class ChatMessageFile(
    val id: Long,
    val fileId: String,
    val fileName: String,
    val fileSize: Long? = null,
    val fileType: String? = null,
    val downloadUrl: String,
    val createdAt: String
)
