/*
 * Fixed set of three provider kinds a ChatProvider's type field can take.
 */
package com.crm.chat.data.model

enum class ChatProviderType {
    TWILIO,
    FACEBOOK_MESSENGER,
    WAZZUP
}
