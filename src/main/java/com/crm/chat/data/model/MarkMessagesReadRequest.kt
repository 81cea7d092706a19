/*
 * Lists the ids of the messages that are to be marked read.
 */
package com.crm.chat.data.model

data class MarkMessagesReadRequest(
    val messageIds: List<Long>
)
