/*
 * Wraps a list of file upload results in one response object.
 */
package com.crm.chat.data.model

data class FileUploadListResponse(
    val files: List<FileUploadResponse>
)
