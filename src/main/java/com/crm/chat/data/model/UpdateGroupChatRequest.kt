/*
 * Sets a group chat's title, and participant ids default to null when omitted.
 */
package com.crm.chat.data.model

data class UpdateGroupChatRequest(
    val title: String,
    val participantIds: List<Long>? = null
)
