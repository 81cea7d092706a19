package com.crm.chat.data.model

/**
 * The same fields that UpdateUserProfileRequest sends, every one optional.
 */
data class UserProfile(
    val birthDate: String? = null,
    val employmentDate: String? = null,
    val workingTimeFrom: String? = null,
    val workingTimeTo: String? = null
)
