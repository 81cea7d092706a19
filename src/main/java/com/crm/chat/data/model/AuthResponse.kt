/*
 * Holds a token with its user, account and subdomain; two fields are optional.
 */
package com.crm.chat.data.model

data class AuthResponse(
    val token: String,
    val userId: Long,
    val subdomain: String,
    val accountId: Long,
    val isPartner: Boolean? = null,
    val refreshToken: String? = null
)
