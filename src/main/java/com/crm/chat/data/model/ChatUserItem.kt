/*
 * Chat member entry with its own id, a userId and a role; name and externalUser default to null.
 */
package com.crm.chat.data.model

data class ChatUserItem(
    val id: Long,
    val userId: Long,
    val role: String,
    val name: String? = null,
    val externalUser: ChatUserExternal? = null
)
