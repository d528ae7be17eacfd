/*
 * Three upload states for a chat attachment, one of them failure.
 */
package com.melvinia.beacon.internal.data.remote.chat

enum class ChatAttachmentStatus {
    UPLOADING,
    UPLOADED,
    FAILED
}
