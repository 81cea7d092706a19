/*
 * Describes a chat with its members, pinned message ids and last message. Absent fields default to
 * null, unseenCount defaults to 0 and hasAccess defaults to true.
 */
package com.crm.chat.data.model

data class Chat(
    val id: Long,
    val title: String? = null,
    val type: String,
    val providerId: Long,
    val createdBy: Long? = null,
    val externalId: String? = null,
    val entityId: Long? = null,
    val createdAt: String? = null,
    val users: List<ChatUserItem>? = null,
    val pinnedMessages: List<Long>? = null,
    val lastMessage: ChatMessage? = null,
    val unseenCount: Int = 0,
    val updatedAt: String? = null,
    val hasAccess: Boolean = true
)
