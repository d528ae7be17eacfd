/*
 * The states a conversation screen can be in: loaded, failed with its exception, or holding the
 * extra items of a further thread page.
 */
package com.melvinia.beacon.core.presentation.conversation

import com.melvinia.beacon.core.presentation.model.ConversationState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem

sealed class ConversationViewStateWrapper : ViewState() {
    data class Conversation(val state: ConversationState) : ConversationViewStateWrapper()
    data class ConversationError(val exception: Exception) : ConversationViewStateWrapper()
    /**
     * page tells which page these items belong to.
     */
    data class LoadMoreThreads(val items: List<ConversationListItem>, val page: Int) : ConversationViewStateWrapper()
}
