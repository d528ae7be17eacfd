/*
 * The five kinds of chat event, from messages to the chat ending.
 */
package com.melvinia.beacon.internal.data.remote.chat

enum class ChatEventType {
    MESSAGE,
    ATTACHMENT,
    AGENT_JOINED,
    AGENT_LEFT,
    CHAT_ENDED
}
