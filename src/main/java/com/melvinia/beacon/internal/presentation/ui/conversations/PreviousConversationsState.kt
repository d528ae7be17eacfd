package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

/**
 * The customer's conversations from offset on; hasMore tells whether a further page exists.
 */
data class PreviousConversationsState(
    val conversations: List<ConversationPreviewApi>,
    val offset: Int,
    val hasMore: Boolean
) : ViewState()
