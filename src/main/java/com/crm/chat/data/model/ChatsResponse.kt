/*
 * Wraps a list of chats together with a separate totalCount integer.
 */
package com.crm.chat.data.model

data class ChatsResponse(
    val chats: List<Chat>,
    val totalCount: Int
)
