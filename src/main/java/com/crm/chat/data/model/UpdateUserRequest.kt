package com.crm.chat.data.model

/**
 * Sent whole by ProfileActivity; null fields are left out of the JSON body.
 */
data class UpdateUserRequest(
    val firstName: String,
    val lastName: String? = null,
    val email: String,
    val phone: String? = null,
    val position: String? = null
)
