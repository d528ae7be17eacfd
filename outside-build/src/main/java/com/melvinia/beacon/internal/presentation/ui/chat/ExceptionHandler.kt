package com.melvinia.beacon.internal.presentation.ui.chat

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A custom exception handler for coroutines launched
 * in our [ChatReducer]. When an exception is thrown,
 * it is handed to the reducer's error handling.
 */
class ExceptionHandler(
    private val reducer: ChatReducer
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    /**
     * Every uncaught coroutine failure in this context goes to the reducer, so a failed launch
     * surfaces as reducer error state instead of crashing.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        reducer.handleError(exception)
    }
}
