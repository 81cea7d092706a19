package com.crm.chat.data.model

/**
 * The profile user that UserApiService returns; only firstName, email and id are required.
 */
data class User(
    val id: Long,
    val firstName: String,
    val lastName: String? = null,
    val email: String,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val position: String? = null
)
