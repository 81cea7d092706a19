/*
 * Request data for a group chat; providerId, participantIds and title are required, and entityId
 * defaults to null.
 */
package com.crm.chat.data.model

data class CreateGroupChatRequest(
    val providerId: Long,
    val participantIds: List<Long>,
    val title: String,
    val entityId: Long? = null
)
