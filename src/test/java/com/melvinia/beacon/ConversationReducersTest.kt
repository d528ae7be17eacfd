/*
 * Drives ConversationReducer and ConversationsReducer with conversations, attachments and customer
 * histories registered on standIn, then checks their wrapped states, events, posts, notifications
 * and started activities. conversation() builds a ConversationApi for c1 from the given threads
 * and registers it, so tests set data before dispatching ShowConversation; shown() waits for the
 * Conversation state and returns its items, which come newest first and, in long conversations,
 * split around a HiddenThreads item. Shutting down server makes later calls fail, which the error
 * tests use to reach cached and error states.
 */
package com.melvinia.beacon

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.melvinia.beacon.core.domain.usecase.attachment.DownloadThreadAttachmentUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.ClearConversationNotificationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationThreadsUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.GetConversationUseCase
import com.melvinia.beacon.core.domain.usecase.conversation.MarkConversationThreadAsReadUseCase
import com.melvinia.beacon.core.domain.usecase.conversations.SetEmailForConversationsUseCase
import com.melvinia.beacon.core.domain.usecase.messages.ShowPreviousMessagesUseCase
import com.melvinia.beacon.core.presentation.action.login.SetLoginAction
import com.melvinia.beacon.core.presentation.conversation.ConversationAction
import com.melvinia.beacon.core.presentation.conversation.ConversationViewStateWrapper
import com.melvinia.beacon.core.presentation.model.ThreadAuthor
import com.melvinia.beacon.core.store.action.PreviousMessagesAction
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ChatTranscript
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.ThreadCreator
import com.melvinia.beacon.internal.domain.model.TranscriptAuthor
import com.melvinia.beacon.internal.domain.model.TranscriptEvent
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationViewEvent
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import com.melvinia.beacon.internal.presentation.ui.conversations.PreviousConversationsState
import com.melvinia.beacon.stubs.BeaconApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationReducersTest : ReducerTestSupport() {
    private val agent = ThreadCreator(isSelf = false, name = "Ann Lee", initials = "AL")
    private val self = ThreadCreator(isSelf = true)

    /**
     * Zero-pads the day to two digits inside a fixed ISO timestamp at noon UTC, so 3 gives day 03.
     */
    private fun date(day: Int) = "2026-12-%02dT12:00:00Z".format(day)

    /**
     * Id and content come from the day, so thread 25 is t25 with content Reply 25; the author
     * defaults to the agent.
     */
    private fun thread(day: Int, by: ThreadCreator = agent) =
        ConversationThread("t$day", ConversationType.MESSAGE, date(day), "Reply $day", by)

    /**
     * The count field is the number of threads passed, the preview always names t1 by self, and
     * the one linked URL maps to id 42; the result is also registered as c1.
     */
    private fun conversation(vararg threads: ConversationThread) = ConversationApi(
        "c1", null, threads.size, threads.toList(),
        ConversationThreadPreviewApi("t1", "Reply 1", date(1), self), mapOf("https://example.com/a" to "42")
    ).also { standIn.conversations["c1"] = it }

    private fun reducer() = ConversationReducer(
        GetConversationUseCase(api), GetConversationThreadsUseCase(api), MarkConversationThreadAsReadUseCase(api),
        DownloadThreadAttachmentUseCase(api, context), ClearConversationNotificationUseCase(context), ExternalLinkHandler(context)
    ).observed()

    private fun ConversationReducer.shown(): List<ConversationListItem> {
        awaitUntil { currentState() is ConversationViewStateWrapper.Conversation }
        return (currentState() as ConversationViewStateWrapper.Conversation).state.threads
    }

    /**
     * Casts, so it fails on a HiddenThreads item; call it only on thread items.
     */
    private fun ConversationListItem.data() = (this as ConversationListItem.Thread).data

    @Test
    fun showsAShortConversationAndHandlesItsThreadsAndLinks() {
        // Thread 1 is the customer's own, thread 2 an agent reply not yet viewed; a notification
        // tagged c1 is posted so its removal can be checked.
        conversation(thread(1, self), thread(2).copy(customerViewed = false))
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.notify("c1", ClearConversationNotificationUseCase.NOTIFICATION_ID, Notification())
        val reducer = reducer()
        reducer.dispatch(ConversationAction.ShowConversation("c1"))
        val threads = reducer.shown()

        val state = (reducer.currentState() as ConversationViewStateWrapper.Conversation).state
        // The title is the day 1 timestamp formatted for display.
        assertEquals("Dec 1, 2026", state.title)
        // Newest first: t2 leads and is the only one flagged isFirst.
        assertEquals(listOf("t2" to true, "t1" to false), threads.map { it.data().id to it.data().isFirst })
        // t2 shows unread because customerViewed is false; t1, written by self, is read.
        assertEquals(listOf(false, true), threads.map { it.data().isRead })
        assertEquals(ThreadAuthor.Agent("AL", "Ann Lee", null), threads[0].data().author)
        // Two threads need no more pages, and showing the conversation cleared the notification
        // posted above.
        assertTrue(!state.hasMorePages && shadowOf(notifications).allNotifications.isEmpty())

        // Marking t2 read posts an empty body to that thread's read path.
        reducer.dispatch(ConversationAction.MarkThreadAsRead("t2"))
        awaitUntil { standIn.posts.isNotEmpty() }
        assertEquals(BeaconApiStandIn.Post("conversations/c1/threads/t2/read", ""), standIn.posts[0])
        // A URL in linkedArticles opens its article id as an OpenLink event; an unknown URL starts
        // an external activity instead.
        reducer.dispatch(ConversationAction.LinkClicked("https://example.com/a", state.linkedArticles))
        reducer.dispatch(ConversationAction.LinkClicked("https://example.com/b", state.linkedArticles))
        // PagingDisabled comes from the first load, which had no more pages.
        awaitUntil { events == listOf(ConversationViewEvent.PagingDisabled, ConversationViewEvent.OpenLink("42")) }
        assertEquals("https://example.com/b", shadowOf(context).nextStartedActivity.dataString)
    }

    @Test
    fun aLongConversationHidesAllButTheNewestThreadsAndLoadsMore() {
        // 25 agent threads, t1 the oldest and t25 the newest.
        conversation(*(1..25).map { thread(it) }.toTypedArray())
        val reducer = reducer()
        reducer.dispatch(ConversationAction.ShowConversation("c1"))
        val threads = reducer.shown()

        // Positions 0 to 4 hold t25 down to t21, position 5 a HiddenThreads item with five
        // threads, and position 6 thread 1, the oldest, kept last.
        assertEquals(listOf("t25", "t24", "t23", "t22", "t21"), threads.take(5).map { it.data().id })
        assertEquals(5, (threads[5] as ConversationListItem.HiddenThreads).threads.size)
        assertEquals("Reply 1", threads[6].data().content)
        assertTrue((reducer.currentState() as ConversationViewStateWrapper.Conversation).state.hasMorePages)

        // Page 2 arrives as a LoadMoreThreads state holding just the ten threads t15 down to t6.
        reducer.dispatch(ConversationAction.LoadMoreThreads("c1", 2))
        awaitUntil { reducer.currentState() is ConversationViewStateWrapper.LoadMoreThreads }
        val more = reducer.currentState() as ConversationViewStateWrapper.LoadMoreThreads
        assertEquals((15 downTo 6).map { "t$it" }, more.items.map { it.data().id })
        // Paging was enabled by the first load, which had more pages, and disabled after page 2.
        awaitUntil { events == listOf(ConversationViewEvent.PagingEnabled, ConversationViewEvent.PagingDisabled) }
    }

    @Test
    fun aChatTranscriptNamesItsAgent() {
        // Transcript authors are an id or the customer; id 7 is looked up in the transcript's
        // agent list for initials, name and avatar.
        val events = listOf(
            TranscriptEvent(TranscriptAuthor("7", false), date(3), "Hello"),
            TranscriptEvent(TranscriptAuthor("me", true), date(4), "Hi")
        )
        conversation(ConversationThread("chat", ConversationType.CHAT, date(2), transcript = ChatTranscript(
            events, listOf(BeaconAgent("7", "Bob Roy", "BR", "https://example.com/bob.png"))
        )))
        val reducer = reducer()
        reducer.dispatch(ConversationAction.ShowConversation("c1"))
        // Shown newest first, so the customer's later event comes before the agent's.
        assertEquals(
            listOf(ThreadAuthor.Self, ThreadAuthor.Agent("BR", "Bob Roy", "https://example.com/bob.png")),
            reducer.shown().map { it.data().author }
        )
    }

    @Test
    fun failedLoadsShowTheirErrorsOrTheLastCopy() {
        val reducer = reducer()
        reducer.dispatch(ConversationAction.ShowConversation("c1"))
        // Nothing is registered for c1 yet, so the first load ends in ConversationError.
        awaitUntil { reducer.currentState() is ConversationViewStateWrapper.ConversationError }

        conversation(thread(1))
        reducer.dispatch(ConversationAction.ShowConversation("c1"))
        // Loads once successfully so there is a copy to fall back on.
        reducer.shown()
        server.shutdown()
        reducer.dispatch(ConversationAction.ShowConversation("c1"))
        // With server down, showing again gives the earlier copy flagged isFromCache instead of an
        // error.
        awaitUntil { (reducer.currentState() as? ConversationViewStateWrapper.Conversation)?.state?.isFromCache == true }
        reducer.dispatch(ConversationAction.LoadMoreThreads("c1", 2))
        // Loading more threads while server is down ends in LoadMoreError.
        awaitUntil { reducer.currentState() is ViewState.LoadMoreError }
    }

    @Test
    fun downloadsAnAttachmentIntoTheCache() {
        // Only a1 has bytes; a2 below has none, so its download fails.
        standIn.attachments["a1"] = "notes".toByteArray()
        val reducer = reducer()
        reducer.dispatch(ConversationAction.DownloadAttachment("t1", BeaconAttachment("a1", "notes.txt")))
        // Each download emits two events, the second being its outcome, so index 1 holds the
        // finished file.
        awaitUntil { events.size == 2 }
        val file = (events[1] as ConversationViewEvent.DownloadComplete).file
        assertEquals("notes", file.readText())
        // The file is written under the app's cache directory.
        assertTrue(file.startsWith(context.cacheDir))

        reducer.dispatch(ConversationAction.DownloadAttachment("t1", BeaconAttachment("a2", "gone.txt")))
        awaitUntil { events.size == 4 }
        assertEquals(
            listOf(ConversationViewEvent.DownloadStarted("gone.txt"), ConversationViewEvent.DownloadFailed("gone.txt")),
            events.drop(2)
        )
    }

    @Test
    fun listsPreviousConversationsOfTheLoggedInCustomer() {
        // Seven previews under one email split into a page of five with more to come and a page of
        // two with none.
        val previews = (1..7).map { ConversationPreviewApi("c$it", "Subject $it", 1) }
        standIn.customerConversations["ann@example.com"] = previews
        val showUseCase = ShowPreviousMessagesUseCase(api, dataStore)
        // One ShowPreviousMessagesUseCase instance serves both the reducer and
        // SetEmailForConversationsUseCase; setting the login below shows the first page with no
        // further ShowPreviousMessages.
        val reducer = ConversationsReducer(showUseCase, SetEmailForConversationsUseCase(dataStore, showUseCase)).observed()

        reducer.dispatch(PreviousMessagesAction.ShowPreviousMessages)
        // With no email stored the listing is Empty; it is checked in the recorded states since
        // later actions replace the current one.
        awaitUntil { states.lastOrNull() == ViewState.Empty }
        reducer.dispatch(SetLoginAction("ann@example.com"))
        // The second value follows the argument of ShowMorePreviousMessages: 0 for the first page,
        // 5 after paging by 5.
        awaitUntil { reducer.currentState() == PreviousConversationsState(previews.take(5), 0, true) }
        assertEquals("ann@example.com", dataStore.email())
        reducer.dispatch(PreviousMessagesAction.ShowMorePreviousMessages(5))
        awaitUntil { reducer.currentState() == PreviousConversationsState(previews.drop(5), 5, false) }

        server.shutdown()
        // With server down, paging ends in ShowMoreError while a fresh listing ends in ErrorState.
        reducer.dispatch(PreviousMessagesAction.ShowMorePreviousMessages(5))
        awaitUntil { reducer.currentState() is ViewState.ShowMoreError }
        reducer.dispatch(PreviousMessagesAction.ShowPreviousMessages)
        awaitUntil { reducer.currentState() is ViewState.ErrorState }
    }
}
