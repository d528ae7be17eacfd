/*
 * List items and one-off events for a single conversation. A list holds Thread entries, or a
 * HiddenThreads entry that groups Thread items. The events are legacy ViewEvents covering link
 * opening, file downloads and paging.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.core.presentation.model.ConversationThreadData
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import java.io.File

sealed class ConversationListItem {
    data class Thread(val data: ConversationThreadData) : ConversationListItem()
    data class HiddenThreads(val threads: List<Thread>) : ConversationListItem()
}

sealed class ConversationViewEvent : ViewEvent() {
    /** Opens the linked article. */
    data class OpenLink(val articleId: String) : ConversationViewEvent()
    data class DownloadStarted(val filename: String) : ConversationViewEvent()
    /**
     * Only completion carries the File; start and failure carry just the name.
     */
    data class DownloadComplete(val file: File) : ConversationViewEvent()
    data class DownloadFailed(val filename: String) : ConversationViewEvent()
    object PagingEnabled : ConversationViewEvent()
    object PagingDisabled : ConversationViewEvent()
}
