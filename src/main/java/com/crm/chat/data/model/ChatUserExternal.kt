/*
 * Contact details of an outside user; only externalId is required, and every other field defaults
 * to null.
 */
package com.crm.chat.data.model

data class ChatUserExternal(
    val externalId: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val link: String? = null
)
