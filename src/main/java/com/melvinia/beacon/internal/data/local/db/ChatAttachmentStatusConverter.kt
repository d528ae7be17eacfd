/*
 * Maps ChatAttachmentStatus to its constant name and back, so renaming a constant breaks strings
 * already stored.
 */
package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

class ChatAttachmentStatusConverter {
    fun toChatAttachmentStatus(value: String): ChatAttachmentStatus {
        return ChatAttachmentStatus.valueOf(value)
    }

    fun fromChatAttachmentStatus(value: ChatAttachmentStatus): String {
        return value.name
    }
}
