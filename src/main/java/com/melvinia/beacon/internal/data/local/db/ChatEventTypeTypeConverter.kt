/*
 * Maps ChatEventType to and from its name, and valueOf throws IllegalArgumentException on an
 * unrecognised string.
 */
package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

class ChatEventTypeTypeConverter {

    fun toChatEventType(value: String): ChatEventType {
        return ChatEventType.valueOf(value)
    }

    fun fromChatEventType(value: ChatEventType): String {
        return value.name
    }
}
