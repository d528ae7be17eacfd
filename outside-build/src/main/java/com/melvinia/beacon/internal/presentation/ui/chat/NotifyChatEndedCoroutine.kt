/*
 * Sends the resolved chat-ended message, then runs RatingOrEndedUpdater on ioContext to post the
 * next chat state.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

internal suspend fun ChatReducer.notifyChatEndedCoroutine(
    chatEnded: Ref.ObjectRef<String?>,
    event: ChatScreenState.Event
) {
    // A null element makes this cast throw before anything is sent.
    messageSender.send(stringResolver.resolve(chatEnded.element as String))

    withContext(ioContext) {
        RatingOrEndedUpdater(this@notifyChatEndedCoroutine, event).update()
    }
}
