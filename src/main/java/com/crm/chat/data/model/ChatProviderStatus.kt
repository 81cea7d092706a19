/*
 * Fixed set of two states a ChatProvider can be in: active or inactive.
 */
package com.crm.chat.data.model

enum class ChatProviderStatus {
    ACTIVE,
    INACTIVE
}
