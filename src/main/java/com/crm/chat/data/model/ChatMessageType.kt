/*
 * Enumerates the four content kinds a chat message can carry.
 */
package com.crm.chat.data.model

enum class ChatMessageType { TEXT, IMAGE, FILE, AUDIO }
