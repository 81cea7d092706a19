/*
 * Describes one uploaded file, with its identifiers, metadata and download URL.
 */
package com.crm.chat.data.model

data class FileUploadResponse(
    val key: String,
    val id: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val createdAt: String,
    val downloadUrl: String
)
