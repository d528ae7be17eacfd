/*
 * The view models of a conversation screen, its threads and the author of each thread.
 */
package com.melvinia.beacon.core.presentation.model

import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem

data class ConversationState(
    val title: String,
    val threadInfo: ThreadInfo,
    val threads: List<ConversationListItem>,
    val isFromCache: Boolean,
    val hasMorePages: Boolean,
    val linkedArticles: Map<String, String>
)

data class ConversationThreadData(
    val id: String,
    val content: String?,
    val author: ThreadAuthor,
    val createdAt: String,
    val attachments: List<BeaconAttachment>,
    val isRead: Boolean,
    val isFirst: Boolean = false
)

/**
 * A thread author is nobody, the customer themself, or an agent whose initials, name and image may
 * each be missing.
 */
sealed class ThreadAuthor {
    object None : ThreadAuthor()
    object Self : ThreadAuthor()
    data class Agent(val initials: String?, val name: String?, val profileImage: String?) : ThreadAuthor()
}
