/*
 * Carries the provider and companion ids used to open a one-to-one chat.
 */
package com.crm.chat.data.model

data class CreatePersonalChatRequest(
    val providerId: Long,
    val companionId: Long
)
