package com.melvinia.beacon.internal.presentation.ui.chat

internal class RatingOrEndedUpdater(
    private val reducer: ChatReducer,
    private val event: ChatScreenState.Event
) {
    suspend fun update() {
        // Ask for a rating when ratings are enabled; otherwise clear the chat and mark it ended
        val chatEndedState = if (reducer.appSettings.settings().ratingsEnabled &&
            event is ChatScreenState.Event.ChatEnded &&
            reducer.currentState().rating() != null
        ) {
            // Rating is offered only when all three hold; chat state is kept so the rating screen
            // can use it.
            reducer.currentState().copy(ChatStatus.RATE_CHAT, event = event, isLastAgentMessageRead = true)
        } else {
            // Cleared before reading currentState(), so the ENDED copy is built from the cleared
            // state.
            reducer.clearChatState()
            reducer.currentState().copy(ChatStatus.ENDED, event = event)
        }
        reducer.postState(chatEndedState)
    }
}
