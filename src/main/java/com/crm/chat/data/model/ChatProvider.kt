/*
 * Immutable record pairing a provider's id and name with its type, status and transport.
 */
package com.crm.chat.data.model

data class ChatProvider(
    val id: Long,
    val name: String,
    val type: ChatProviderType,
    val status: ChatProviderStatus,
    val transport: ChatProviderTransport
)
