/*
 * Enumerates message delivery states, from sent through read, plus failure.
 */
package com.crm.chat.data.model

enum class ChatMessageStatus {
    SENT,
    DELIVERED,
    READ,
    FAILED
}
