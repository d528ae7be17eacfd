/*
 * Catches uncaught exceptions from ConversationsReducer's coroutines, logs them with Timber and
 * posts an ErrorState back through that same reducer, so the failure shows on the conversations
 * screen.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class ConversationsExceptionHandler(private val reducer: ConversationsReducer) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
        reducer.postStateLater(ViewState.ErrorState(exception))
    }
}
