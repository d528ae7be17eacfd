/*
 * Coroutine exception handler for the chat rating flow: it only logs uncaught coroutine failures
 * through Timber at error level and changes no screen state.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class ChatRatingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception, "ChatRating unrecoverable exception caught: $exception")
    }

}
