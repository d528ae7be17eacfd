/*
 * Turns conversation-screen actions into view states and one-shot view events. reduce sends each
 * ConversationAction to a private handler; the loading handlers launch on a GlobalScope that
 * carries an exception handler, fetch on ioContext, then post the result from uiContext. Fetched
 * threads are sorted newest first and flattened, with each chat transcript expanding into one row
 * per event. The rows are then wrapped as list items, where older rows may be folded behind a
 * HiddenThreads item and followed by the first thread's preview. conversationId is written by
 * showConversation and read by onResume and markThreadAsRead, so a ShowConversation should come
 * before MarkThreadAsRead.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.core.domain.usecase.attachment.DownloadThreadAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.ClearConversationNotificationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.ConversationResult
import com.melvinia.beacon.core.domain.usecase.conversation.ConversationThreadsResult
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationThreadsUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.MarkConversationThreadAsReadUseCase
import com.melvinia.beacon.core.presentation.conversation.ConversationAction
import com.melvinia.beacon.core.presentation.conversation.ConversationViewStateWrapper
import com.melvinia.beacon.core.presentation.model.ConversationState
import com.melvinia.beacon.core.presentation.model.ConversationThreadData
import com.melvinia.beacon.core.presentation.model.ThreadAuthor
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.Page
import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.domain.model.TranscriptEvent
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Every launch and withContext in this class uses either uiContext or ioContext, so these two
 * parameters decide where all of its work runs; they default to the Main and IO dispatchers.
 */
internal class ConversationReducer(
    private val getConversationUseCase: GetConversationUseCase,
    private val getConversationThreadsUseCase: GetConversationThreadsUseCase,
    private val markConversationThreadAsReadUseCase: MarkConversationThreadAsReadUseCase,
    private val downloadThreadAttachmentUseCase: DownloadThreadAttachmentUseCase,
    private val clearConversationNotificationUseCase: ClearConversationNotificationUseCase,
    private val externalLinkHandler: ExternalLinkHandler,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * This is set only inside showConversation's coroutine, so it stays uninitialized until the
     * first ShowConversation has started running; onResume checks for that, but markThreadAsRead
     * does not.
     */
    lateinit var conversationId: String

    /**
     * Throwables that escape any coroutine launched in scope end here, including those thrown
     * inside withContext blocks, and each becomes a logged ErrorState. Failures that the use cases
     * return as Failure results, and download errors, never reach it.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        object : CoroutineExceptionHandler, AbstractCoroutineContextElement(
            CoroutineExceptionHandler
        ) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Timber.e(exception, "CoroutineExceptionHandler Caught $exception")
                ViewState.ErrorState(exception).postStateLater()
            }
        }
    /**
     * GlobalScope is not tied to any lifecycle, so jobs launched here keep running after the
     * screen is gone.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Each resume clears the notification for the conversation being shown; before the first
     * ShowConversation it does nothing.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (this::conversationId.isInitialized) {
            clearConversationNotificationUseCase.execute(conversationId)
        }
    }

    /**
     * The order is: store the id, clear its notification, post Loading, fetch off the main thread,
     * then post either Conversation or ConversationError.
     */
    private fun showConversation(id: String) {
        scope.launch(uiContext) {
            conversationId = id
            clearConversationNotificationUseCase.execute(conversationId)

            ViewState.Loading.postStateLater()
            val state = withContext(ioContext) {
                when (val res = getConversationUseCase.execute(id)) {
                    is ConversationResult.Success -> ConversationViewStateWrapper.Conversation(
                        res.conversation.toConversationState(res.fromCache)
                    )
                    is ConversationResult.Failure -> ConversationViewStateWrapper.ConversationError(
                        res.exception
                    )
                }
            }
            state.postStateLater()
        }
    }

    /**
     * buildListItems is called here without a firstThread, so the rows are never collapsed and
     * PagingDisabled is queued on every successful page.
     */
    private fun loadMoreConversationThreads(id: String, page: Int) {
        scope.launch(uiContext) {
            ViewState.LoadingMore.postStateLater()
            val state = withContext(ioContext) {
                when (val result = getConversationThreadsUseCase.execute(id, page)) {
                    is ConversationThreadsResult.Success -> ConversationViewStateWrapper.LoadMoreThreads(
                        items = result.threads.items.mapThreads()
                            .buildListItems(),
                        page = result.page
                    )
                    is ConversationThreadsResult.Failure -> ViewState.LoadMoreError(result.exception)
                }
            }
            state.postStateLater()
        }
    }

    /**
     * conversationId is read inside the coroutine on ioContext, after the launch.
     */
    private fun markThreadAsRead(threadId: String) {
        scope.launch(ioContext) {
            markConversationThreadAsReadUseCase(conversationId, threadId)
        }
    }

    /**
     * links maps clicked URLs to article ids. With links = {"u" to "42"}, a click on "u" queues
     * OpenLink("42"), while any URL not in the map goes to externalLinkHandler.
     */
    private fun handleLinkClick(url: String, links: Map<String, String>) {
        val articleId = links[url]

        if (articleId != null) {
            ConversationViewEvent.OpenLink(articleId).queueEvent()
        } else {
            externalLinkHandler.open(url)
        }
    }

    private fun downloadThreadAttachment(
        threadId: String,
        attachment: BeaconAttachment
    ) {
        // DownloadStarted is queued at once, before the coroutine is launched, so it always comes
        // ahead of the outcome event.
        ConversationViewEvent.DownloadStarted(attachment.filename).queueEvent()
        scope.launch(ioContext) {
            try {
                val file = downloadThreadAttachmentUseCase(threadId, attachment)
                ConversationViewEvent.DownloadComplete(file).queueEvent()
            } catch (e: Throwable) {
                ConversationViewEvent.DownloadFailed(attachment.filename).queueEvent()
            }
        }
    }

    /**
     * The title is the subject when it is not blank; otherwise it is the first thread's formatted
     * creation date. hasMorePages takes the size of the fetched thread list rather than the number
     * of mapped rows, because chat threads can expand into several rows.
     */
    private fun ConversationApi.toConversationState(
        fromCache: Boolean
    ): ConversationState {
        val threads = threads.mapThreads()
        val hasMorePages = Page.Utils.hasMorePages(
            count = threadCount,
            pageSize = this.threads.size
        )
        return ConversationState(
            title = subject?.takeIf { it.isNotBlank() } ?: firstThread.createdAt.formatForConversationTitle(),
            threadInfo = ThreadInfo(
                id = id,
                createdAt = firstThread.createdAt.formatForConversationTitle()
            ),
            threads = threads.buildListItems(firstThread, threadCount),
            isFromCache = fromCache,
            hasMorePages = hasMorePages,
            linkedArticles = linkedArticleIds
        )
    }

    /**
     * The result is one row per MESSAGE thread and one row per transcript event of each CHAT
     * thread, with events also newest first. Every row from a chat carries that chat thread's id,
     * and a chat whose transcript is null adds no rows.
     */
    private fun List<ConversationThread>.mapThreads(): List<ConversationThreadData> {
        val threads = mutableListOf<ConversationThreadData>()
        this.sortedWith(ConversationThreadComparator()).forEach { thread ->
            when (thread.type) {
                ConversationType.MESSAGE -> {
                    threads += thread.mapThread()
                }
                ConversationType.CHAT -> {
                    thread.transcript?.let { transcript ->
                        transcript.events.sortedWith(TranscriptEventComparator())
                            .forEach {
                                threads += it.mapTranscriptEvent(
                                    threadId = thread.id,
                                    agents = transcript.agents
                                )
                            }
                    }
                }
            }
        }

        // Only the newest row, at index 0, is flagged isFirst; an empty list is returned
        // unchanged.
        if (threads.isNotEmpty()) {
            threads[0] = threads[0].copy(isFirst = true)
        }
        return threads
    }

    private fun ConversationThread.mapThread(): ConversationThreadData {
        // The author is None when there is no creator, Self for the user's own messages, and
        // otherwise an Agent built from the creator's details.
        val author = when {
            createdBy == null -> ThreadAuthor.None
            createdBy.isSelf -> ThreadAuthor.Self
            else -> ThreadAuthor.Agent(
                initials = createdBy.initials,
                name = createdBy.name,
                profileImage = createdBy.image
            )
        }

        return ConversationThreadData(
            id = id,
            content = body,
            author = author,
            createdAt = createdAt,
            attachments = attachments,
            isRead = author == ThreadAuthor.Self || customerViewed
        )
    }

    /**
     * A null id becomes the empty string, and the preview row carries no attachments and is always
     * marked read.
     */
    private fun ConversationThreadPreviewApi.mapThreadPreview(): ConversationThreadData {
        val author = when {
            createdBy == null -> ThreadAuthor.None
            createdBy.isSelf -> ThreadAuthor.Self
            else -> ThreadAuthor.Agent(
                initials = createdBy.initials,
                name = createdBy.name,
                profileImage = createdBy.image
            )
        }

        return ConversationThreadData(
            id = id ?: "",
            content = preview,
            author = author,
            createdAt = createdAt,
            attachments = emptyList(),
            isRead = true
        )
    }

    private fun TranscriptEvent.mapTranscriptEvent(
        threadId: String,
        agents: List<BeaconAgent>

    ): ConversationThreadData {
        val author = when {
            author.isSelf -> ThreadAuthor.Self
            else -> {
                // The event's author is looked up by id in the transcript's agents. If none
                // matches, the !! throws, and during a load that ends the coroutine in
                // exceptionHandler.
                val agent = agents.firstOrNull { it.id == author.id }!!
                ThreadAuthor.Agent(
                    initials = agent.initials,
                    name = agent.name,
                    profileImage = agent.image
                )
            }
        }

        return ConversationThreadData(
            id = threadId,
            content = body,
            author = author,
            createdAt = createdAt,
            isRead = true,
            attachments = attachments
        )
    }

    /**
     * Paging mode is chosen from the larger of the row count and threadCount. For example, 8 rows
     * with threadCount 25 and a firstThread gives 25 ≥ 20: rows 0–4 are shown, rows 5–7 go into
     * HiddenThreads, and the preview follows. With threadCount 12 all 8 rows are shown.
     */
    private fun List<ConversationThreadData>.buildListItems(
        firstThread: ConversationThreadPreviewApi? = null,
        threadCount: Int = 0
    ): List<ConversationListItem> {
        val totalSize = max(size, threadCount)
        val listItems = mutableListOf<ConversationListItem>()

        if (firstThread == null || totalSize < PAGING_THRESHOLD) {
            // Each call queues exactly one paging event, PagingDisabled here or PagingEnabled
            // below.
            ConversationViewEvent.PagingDisabled.queueEvent()
            listItems.addAll(map { ConversationListItem.Thread(it) })
        } else {
            ConversationViewEvent.PagingEnabled.queueEvent()
            // Keep the newest threads visible, collapse the rest and append the first thread's preview
            val hiddenThreads = mutableListOf<ConversationListItem.Thread>()
            map { ConversationListItem.Thread(it) }
                .forEachIndexed { i, item ->
                    if (i < NUM_NON_HIDDEN_THREADS) {
                        listItems.add(item)
                    } else {
                        hiddenThreads.add(item)
                    }
                }

            // HiddenThreads is added even when it is empty, as with 3 rows and a threadCount of
            // 25.
            listItems.add(ConversationListItem.HiddenThreads(hiddenThreads))
            // The first thread's preview is always the last item in paging mode.
            listItems.add(ConversationListItem.Thread(firstThread.mapThreadPreview()))
        }

        return listItems
    }

    /**
     * The arguments are swapped so that sorting is descending by createdAt, newest first. Because
     * compareValues ranks null below any value, a thread or date that is null sorts last.
     */
    private class ConversationThreadComparator : Comparator<ConversationThread> {
        override fun compare(lhs: ConversationThread?, rhs: ConversationThread?): Int =
            compareValues(rhs?.createdAt, lhs?.createdAt)
    }

    private class TranscriptEventComparator : Comparator<TranscriptEvent> {
        override fun compare(lhs: TranscriptEvent?, rhs: TranscriptEvent?): Int =
            compareValues(rhs?.createdAt, lhs?.createdAt)
    }

    /**
     * DisablePaging sends its event directly rather than queueing it, and any action not listed
     * here posts Idle.
     */
    override fun reduce(action: ViewAction, previousState: ViewState) {
        when (action) {
            is ConversationAction.ShowConversation -> showConversation(action.conversationId)
            is ConversationAction.LoadMoreThreads ->
                loadMoreConversationThreads(action.conversationId, action.page)
            is ConversationAction.MarkThreadAsRead -> markThreadAsRead(action.threadId)
            is ConversationAction.DisablePaging -> ConversationViewEvent.PagingDisabled.sendEvent()
            is ConversationAction.DownloadAttachment ->
                downloadThreadAttachment(action.threadId, action.attachment)
            is ConversationAction.LinkClicked -> handleLinkClick(action.url, action.links)
            else -> ViewState.Idle.postStateLater()
        }
    }

    // Named apart on the JVM, where each would clash with the base member that it calls.
    @JvmName("postThisStateLater") private fun ViewState.postStateLater() = postStateLater(this)

    @JvmName("queueThisEvent") private fun ViewEvent.queueEvent() = queueEvent(this)

    @JvmName("sendThisEvent") private fun ViewEvent.sendEvent() = sendEvent(this)

    companion object {
        // A total of 20 or more threads switches on collapsing, and the 5 newest rows stay visible
        // above the HiddenThreads item.
        private const val PAGING_THRESHOLD = 20
        private const val NUM_NON_HIDDEN_THREADS = 5
    }
}
