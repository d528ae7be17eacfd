/*
 * The outcome of a chat operation: success, or failure with its cause.
 */
package com.melvinia.beacon.core.domain.chat.model

sealed class ChatResult {
    object Success : ChatResult()
    data class Failure(val exception: Throwable) : ChatResult()
}
