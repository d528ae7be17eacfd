/*
 * The actions the conversation screen sends to its reducer.
 */
package com.melvinia.beacon.core.presentation.conversation

import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class ConversationAction : ViewAction {
    data class ShowConversation(val conversationId: String) : ConversationAction()
    /**
     * Asks for one more page of threads for the conversation.
     */
    data class LoadMoreThreads(val conversationId: String, val page: Int) : ConversationAction()
    data class MarkThreadAsRead(val threadId: String) : ConversationAction()
    object DisablePaging : ConversationAction()
    data class DownloadAttachment(val threadId: String, val attachment: BeaconAttachment) : ConversationAction()
    /**
     * links maps link ids in the content to what they open, and url is the link that was clicked.
     */
    data class LinkClicked(val url: String, val links: Map<String, String>) : ConversationAction()
}
