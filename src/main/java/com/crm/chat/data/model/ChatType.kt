/*
 * Fixed set of three chat kinds: personal, group and external.
 */
package com.crm.chat.data.model

enum class ChatType {
    PERSONAL,
    GROUP,
    EXTERNAL
}
