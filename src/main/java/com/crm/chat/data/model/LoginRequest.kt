/*
 * Holds login credentials, and the subdomain defaults to null when omitted.
 */
package com.crm.chat.data.model

data class LoginRequest(
    val email: String,
    val password: String,
    val subdomain: String? = null
)
