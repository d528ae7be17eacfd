/*
 * Types for rating a chat: ChatRatingAction for inputs, ChatRatingViewState for what is shown, and
 * ChatRatingEffect for one-off outcomes. A default state sits at step RATING with no agent,
 * rating, feedback or count, is valid and not near the limit, so canClose starts true.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent

sealed class ChatRatingAction {
    data class Start(val assignedAgent: AssignedAgent?) : ChatRatingAction()
    object PositiveRating : ChatRatingAction()
    object NeutralRating : ChatRatingAction()
    object NegativeRating : ChatRatingAction()
    object FeedbackCollapsed : ChatRatingAction()
    object FeedbackExpanded : ChatRatingAction()
    data class CharacterCountChanged(val text: String?) : ChatRatingAction()
    data class SendRating(val feedback: String?) : ChatRatingAction()
    object SkipStep : ChatRatingAction()
    object SkipRating : ChatRatingAction()
    object Dismiss : ChatRatingAction()
    object CloseRequested : ChatRatingAction()
    object BackPressed : ChatRatingAction()
}

/**
 * RATING is the only step where canClose is true; the others cover feedback entry and the sent and
 * skipped endings.
 */
enum class ChatRatingStep {
    RATING,
    ADDING_FEEDBACK_COLLAPSED,
    ADDING_FEEDBACK_EXPANDED,
    RATING_SENT,
    RATING_SKIPPED
}

/**
 * characterCount is null until the feedback text nears its limit.
 */
data class ChatRatingViewState(
    val step: ChatRatingStep = ChatRatingStep.RATING,
    val assignedAgent: AssignedAgent? = null,
    val rating: Rating? = null,
    val feedback: String? = null,
    val characterCount: Int? = null,
    val isNearLimit: Boolean = false,
    val isValid: Boolean = true
) {
    enum class Rating { POSITIVE, NEUTRAL, NEGATIVE }

    /**
     * Nothing has been rated or skipped yet, so closing needs no finish.
     */
    val canClose: Boolean
        get() = step == ChatRatingStep.RATING
}

/**
 * Finish carries which of the two ways the flow ended.
 */
enum class FinishReason { Rated, Skipped }

/**
 * Sealed, so a when must handle Finish, Close and Back.
 */
sealed class ChatRatingEffect {
    data class Finish(val reason: FinishReason) : ChatRatingEffect()
    object Close : ChatRatingEffect()
    object Back : ChatRatingEffect()
}
