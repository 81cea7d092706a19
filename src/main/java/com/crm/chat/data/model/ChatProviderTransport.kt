/*
 * Fixed set of three channels a ChatProvider's transport field can name.
 */
package com.crm.chat.data.model

enum class ChatProviderTransport {
    SMS,
    WHATSAPP,
    MESSENGER
}
