/*
 * Exercises ChatHeaderReducer and ChatRatingReducer by calling reduce directly and checking their
 * state and the one-shot events they emit. The local dispatch helper observes both live data
 * streams on first use, copies each unhandled event into newEvents, reduces the actions in order
 * and idles the main looper so posted values arrive before the asserts. Header tests follow the
 * agent list, the assigned agent and the end of the chat; rating tests walk the rating and
 * feedback steps, the finish reasons and the feedback length limit.
 */
package com.melvinia.beacon

import android.os.Looper
import com.melvinia.beacon.core.domain.usecase.chat.RateChatUseCase
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderStatus
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingAction
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingEffect
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingReducer
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStep
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingViewState
import com.melvinia.beacon.internal.presentation.ui.chat.rating.FinishReason
import com.melvinia.beacon.stubs.BeaconApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatReducersTest : ReducerTestSupport() {
    private val ann = BeaconAgent("1", "Ann Lee", "AL")
    private val bob = BeaconAgent("2", "Bob Roy", "BR")
    /**
     * JUnit makes a new instance per test, so this list holds only the current test's events.
     */
    private val newEvents = mutableListOf<Any>()

    /**
     * apply returns the reducer, which lets a test chain dispatch straight onto rating().
     */
    private fun <V, VS, VE : Any> BaseViewStateReducer<V, VS, VE>.dispatch(vararg actions: V) = apply {
        // Observers are added only once per reducer, so repeated calls do not stack more of them
        // on the same live data.
        if (!getViewEvents().hasObservers()) {
            getViewStates().observeForever { }
            getViewEvents().observeForever { event -> event.getContentIfNotHandled()?.let { newEvents += it } }
        }
        // Each action is reduced against the state the previous one left, so a vararg list plays
        // like a sequence of user steps.
        actions.forEach { reduce(it, currentState()) }
        // Runs queued main-looper tasks so values posted to the live data are delivered before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun headerFollowsAgentsAndTheEndOfTheChat() {
        val header = ChatHeaderReducer(StringResolver(context))
        assertEquals(ChatHeaderStatus.INITIAL, header.currentState().chatHeaderStatus)

        // Duplicates are dropped with first-seen order kept: ann, bob, ann gives ann, bob.
        header.dispatch(ChatHeaderAction.AgentsUpdated(listOf(ann, bob, ann)))
        assertEquals(listOf(ann, bob), header.currentState().agents?.agents)
        assertEquals("Chat with us", header.currentState().chatTitle)
        header.dispatch(ChatHeaderAction.AgentsUpdated(listOf(ann, bob)))
        // The second update with agents present emitted nothing; AgentsAvailable appears only
        // once.
        assertEquals(listOf<Any>(ChatHeaderEvent.AgentsAvailable), newEvents)

        val assigned = AssignedAgent("1", "Ann Lee")
        // Assigning the same agent twice emits AgentAssigned once, and the next AgentsUpdated
        // leaves the assignment alone.
        header.dispatch(ChatHeaderAction.AgentAssigned(assigned), ChatHeaderAction.AgentAssigned(assigned))
        header.dispatch(ChatHeaderAction.AgentsUpdated(listOf(bob)))
        assertEquals(assigned, header.currentState().assignedAgent)
        // This AgentLeft, with bob still listed, emits AgentLeft(true); the later one with an
        // empty list emits AgentLeft(false).
        header.dispatch(ChatHeaderAction.AgentLeft(listOf(bob)))
        assertEquals(null, header.currentState().assignedAgent)
        // With no agent assigned, AgentLeft emits nothing.
        header.dispatch(ChatHeaderAction.AgentLeft(emptyList()))
        header.dispatch(ChatHeaderAction.AgentAssigned(assigned), ChatHeaderAction.AgentLeft(emptyList()))
        // Loading after the end still emits its event but keeps the ENDED status and title.
        header.dispatch(ChatHeaderAction.ChatEnded, ChatHeaderAction.Loading)
        assertEquals(ChatHeaderStatus.ENDED, header.currentState().chatHeaderStatus)
        assertEquals("Chat ended", header.currentState().chatTitle)
        assertEquals(
            listOf(
                ChatHeaderEvent.AgentsAvailable, ChatHeaderEvent.AgentAssigned, ChatHeaderEvent.AgentLeft(true),
                ChatHeaderEvent.AgentAssigned, ChatHeaderEvent.AgentLeft(false), ChatHeaderEvent.ChatEnded,
                ChatHeaderEvent.Loading
            ),
            newEvents
        )
    }

    @Test
    fun anEmptyAgentListTellsNobodyIsAvailable() {
        // An empty first update emits AgentsEmpty instead of AgentsAvailable.
        ChatHeaderReducer(StringResolver(context)).dispatch(ChatHeaderAction.AgentsUpdated(emptyList()))
        assertEquals(listOf<Any>(ChatHeaderEvent.AgentsEmpty), newEvents)
    }

    private fun rating() = ChatRatingReducer(RateChatUseCase(api))

    @Test
    fun ratingIsSentWithItsTrimmedFeedback() {
        // Starting with an assigned agent and rating negative leads to the feedback step, which
        // expands on request.
        val reducer = rating().dispatch(ChatRatingAction.Start(AssignedAgent("1", "Ann Lee")), ChatRatingAction.NegativeRating)
        reducer.dispatch(ChatRatingAction.FeedbackExpanded)
        assertEquals(ChatRatingStep.ADDING_FEEDBACK_EXPANDED, reducer.currentState().step)
        // The feedback is trimmed before it is stored and posted; the post body carries it with
        // code 3 for this negative rating.
        reducer.dispatch(ChatRatingAction.FeedbackCollapsed, ChatRatingAction.SendRating("  too slow "))
        assertEquals(ChatRatingViewState.Rating.NEGATIVE, reducer.currentState().rating)
        assertEquals("too slow", reducer.currentState().feedback)
        awaitUntil { standIn.posts.isNotEmpty() }
        assertEquals(BeaconApiStandIn.Post("chat/rating", "{\"comments\":\"too slow\",\"code\":3}"), standIn.posts[0])

        // Of these three actions only two emit, each finishing with FinishReason.Rated.
        reducer.dispatch(ChatRatingAction.BackPressed, ChatRatingAction.CloseRequested, ChatRatingAction.Dismiss)
        assertEquals(listOf<Any>(ChatRatingEffect.Finish(FinishReason.Rated), ChatRatingEffect.Finish(FinishReason.Rated)), newEvents)
    }

    @Test
    fun eachRatingLeadsToFeedbackAndBackWorksUntilTheEnd() {
        val reducer = rating().dispatch(ChatRatingAction.Start(null))
        reducer.dispatch(ChatRatingAction.BackPressed, ChatRatingAction.CloseRequested)
        reducer.dispatch(ChatRatingAction.PositiveRating)
        assertEquals(ChatRatingViewState.Rating.POSITIVE, reducer.currentState().rating)
        // A second rating replaces the first, and the step stays at collapsed feedback even after
        // BackPressed.
        reducer.dispatch(ChatRatingAction.NeutralRating, ChatRatingAction.BackPressed)
        assertEquals(ChatRatingViewState.Rating.NEUTRAL, reducer.currentState().rating)
        assertEquals(ChatRatingStep.ADDING_FEEDBACK_COLLAPSED, reducer.currentState().step)
        // Across the whole test only four events come out, so not every back, close or skip action
        // emits.
        reducer.dispatch(ChatRatingAction.SkipStep, ChatRatingAction.BackPressed, ChatRatingAction.CloseRequested)
        assertEquals(
            listOf(ChatRatingEffect.Back, ChatRatingEffect.Close, ChatRatingEffect.Back, ChatRatingEffect.Finish(FinishReason.Skipped)),
            newEvents
        )
    }

    @Test
    fun skippingFinishesAsSkipped() {
        // Skipping after a rating still finishes as Skipped, and that is the only event.
        rating().dispatch(ChatRatingAction.Start(null), ChatRatingAction.PositiveRating, ChatRatingAction.SkipRating)
        assertEquals(listOf<Any>(ChatRatingEffect.Finish(FinishReason.Skipped)), newEvents)
    }

    @Test
    fun characterCountShowsNearItsLimitAndRefusesPastIt() {
        // No Start is needed before typing. Far from the limit the count is null; near it the
        // count is 500 minus the length, so 485 characters give 15 and 510 give -10, which makes
        // the state invalid.
        val reducer = rating().dispatch(ChatRatingAction.PositiveRating, ChatRatingAction.CharacterCountChanged(" short "))
        assertEquals(null, reducer.currentState().characterCount)
        reducer.dispatch(ChatRatingAction.CharacterCountChanged("x".repeat(485)))
        assertEquals(15, reducer.currentState().characterCount)
        assertTrue(reducer.currentState().isNearLimit && reducer.currentState().isValid)
        reducer.dispatch(ChatRatingAction.CharacterCountChanged("x".repeat(510)))
        assertEquals(-10, reducer.currentState().characterCount)
        assertFalse(reducer.currentState().isValid)
    }
}
