/*
 * Request data for an external chat; title is required, while entityId and externalUser default to
 * null.
 */
package com.crm.chat.data.model

data class CreateExternalChatRequest(
    val title: String,
    val entityId: Long? = null,
    val externalUser: ChatUserExternal? = null
)
