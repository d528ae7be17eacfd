/*
 * Drives the chat rating screen by mapping each ChatRatingAction either to a new
 * ChatRatingViewState through postState or to a one-off ChatRatingEffect through postEvent. Start
 * moves to RATING, and picking positive, neutral or negative moves to collapsed feedback, where
 * the user may expand, skip or send. Sending launches the rating use case in the background and
 * posts the sent state at once, without waiting for the request. The character counter tracks how
 * many characters of trimmed feedback remain under a fixed cap.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.core.domain.usecase.chat.RateChatUseCase
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingEffect.Finish
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStep.ADDING_FEEDBACK_COLLAPSED
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStep.ADDING_FEEDBACK_EXPANDED
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStep.RATING
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStep.RATING_SENT
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingStep.RATING_SKIPPED
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingViewState.Rating
import com.melvinia.beacon.internal.presentation.ui.chat.rating.FinishReason.Rated
import com.melvinia.beacon.internal.presentation.ui.chat.rating.FinishReason.Skipped
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ChatRatingReducer(
    private val rateChatUseCase: RateChatUseCase,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseViewStateReducer<ChatRatingAction, ChatRatingViewState, ChatRatingEffect>() {

    /**
     * GlobalScope plus this handler means launched rating requests are not cancelled with the
     * screen, and their uncaught exceptions are only logged.
     */
    private val exceptionHandler = ChatRatingExceptionHandler()
    private val coroutineScope = GlobalScope + exceptionHandler

    override val initialState: ChatRatingViewState
        get() = ChatRatingViewState()

    override fun reduce(action: ChatRatingAction, previousState: ChatRatingViewState) {
        when (action) {
            is ChatRatingAction.BackPressed -> handleBackPress(previousState)
            is ChatRatingAction.Start -> postState(
                previousState.copy(
                    step = ChatRatingStep.RATING,
                    assignedAgent = action.assignedAgent
                )
            )
            is ChatRatingAction.PositiveRating -> postState(
                previousState.copy(
                    step = ChatRatingStep.ADDING_FEEDBACK_COLLAPSED,
                    rating = Rating.POSITIVE
                )
            )
            is ChatRatingAction.NeutralRating -> postState(
                previousState.copy(
                    step = ChatRatingStep.ADDING_FEEDBACK_COLLAPSED,
                    rating = Rating.NEUTRAL
                )
            )
            is ChatRatingAction.NegativeRating -> postState(
                previousState.copy(
                    step = ChatRatingStep.ADDING_FEEDBACK_COLLAPSED,
                    rating = Rating.NEGATIVE
                )
            )
            is ChatRatingAction.FeedbackCollapsed -> postState(
                previousState.copy(step = ChatRatingStep.ADDING_FEEDBACK_COLLAPSED)
            )
            is ChatRatingAction.FeedbackExpanded -> postState(
                previousState.copy(step = ChatRatingStep.ADDING_FEEDBACK_EXPANDED)
            )
            is ChatRatingAction.SkipStep -> postState(
                previousState.copy(step = ChatRatingStep.RATING_SKIPPED)
            )
            is ChatRatingAction.SendRating -> sendChatRating(previousState, action.feedback)
            is ChatRatingAction.Dismiss -> dispatchRatingEffect(previousState)
            is ChatRatingAction.CloseRequested -> handleCloseRequest(previousState)
            is ChatRatingAction.SkipRating -> skipRating(previousState)
            is ChatRatingAction.CharacterCountChanged -> updateCharacterCount(previousState, action.text)
        }
    }

    /**
     * Only the copy passed to dispatchRatingEffect is marked RATING_SKIPPED, so the effect carries
     * Skipped and no new state is posted.
     */
    private fun skipRating(state: ChatRatingViewState) {
        dispatchRatingEffect(state.copy(step = RATING_SKIPPED))
    }

    /**
     * Example: 490 trimmed characters give 10 remaining, so isNearLimit is true and isValid is
     * true; 505 give -5, so isNearLimit is true and isValid is false.
     */
    private fun updateCharacterCount(state: ChatRatingViewState, text: String?) {
        val trimmedText = text?.trim()
        // Characters still available for the feedback text
        val characterCount = MAX_CHARACTERS - (trimmedText?.length ?: 0)

        val isNearLimit = characterCount <= SHOW_CHARACTER_COUNT
        val isValid = characterCount >= 0

        // A state is posted only when a flag flips, or when the count changes while near the
        // limit. Going from 100 to 101 characters (400 to 399 remaining) posts nothing, so the
        // stored count can be stale while far from the limit.
        if (state.isNearLimit != isNearLimit || state.isValid != isValid || isNearLimit && state.characterCount != characterCount) {
            postState(
                state.copy(
                    isValid = isValid,
                    characterCount = characterCount,
                    isNearLimit = isNearLimit
                )
            )
        }
    }

    /**
     * Only RATING_SKIPPED yields Skipped; every other step yields Rated, including a Dismiss sent
     * while still in RATING.
     */
    private fun dispatchRatingEffect(state: ChatRatingViewState) = postEvent(
        Finish(
            reason = if (state.step == RATING_SKIPPED) {
                Skipped
            } else {
                Rated
            }
        )
    )

    private fun sendChatRating(state: ChatRatingViewState, text: String?) {
        val trimmedText = text?.trim()
        // The rating is read from currentState() inside the coroutine, not from state. If no
        // rating was chosen, checkNotNull throws IllegalStateException, which reaches the logging
        // handler rather than the UI.
        coroutineScope.launch(ioContext) {
            rateChatUseCase.rateChat(
                when (checkNotNull(currentState().rating)) {
                    Rating.POSITIVE -> RateChatUseCase.Rating.POSITIVE
                    Rating.NEUTRAL -> RateChatUseCase.Rating.NEUTRAL
                    Rating.NEGATIVE -> RateChatUseCase.Rating.NEGATIVE
                },
                trimmedText
            )
        }
        // This runs without waiting for the launched request, so a failed request leaves the
        // screen in RATING_SENT.
        postState(state.copy(step = RATING_SENT, feedback = trimmedText))
    }

    private fun handleCloseRequest(state: ChatRatingViewState) {
        // When closing is not allowed, the request ends the flow with a Finish effect instead of
        // Close.
        if (state.canClose) {
            postEvent(ChatRatingEffect.Close)
        } else {
            dispatchRatingEffect(state)
        }
    }

    private fun handleBackPress(state: ChatRatingViewState) {
        when (state.step) {
            // Back is emitted only before a rating is sent or skipped; on RATING_SENT,
            // RATING_SKIPPED or any other step the press is ignored.
            RATING, ADDING_FEEDBACK_COLLAPSED, ADDING_FEEDBACK_EXPANDED -> postEvent(ChatRatingEffect.Back)
            else -> {
                // No op
            }
        }
    }

    companion object {
        /**
         * Feedback is capped at 500 trimmed characters, and the flow counts as near the limit once
         * 20 or fewer remain.
         */
        private const val MAX_CHARACTERS = 500
        private const val SHOW_CHARACTER_COUNT = 20
    }

}
