/*
 * Runs a navigate lookup in the background and publishes its outcome. reduce passes only
 * CustomNavigateAction to loadBeacon, which launches on uiContext, switches to ioContext for the
 * use case, then maps the result back on uiContext. Exceptions escaping that coroutine reach
 * exceptionHandler, which logs them and posts an ErrorState.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.feature.domain.usecase.navigate.CustomNavigateUseCase
import com.melvinia.beacon.feature.domain.usecase.navigate.CustomNavigateUseCase.UseCaseResult
import com.melvinia.beacon.feature.ui.reducer.StateReducer
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The contexts default to the Main and IO dispatchers and can be replaced, for example with a
 * single test dispatcher.
 */
internal class CustomNavigateReducer(
    private val customNavigateUseCase: CustomNavigateUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            postStateLater(ViewState.ErrorState(exception))
        }
    }

    /**
     * Adding the handler to GlobalScope means every coroutine launched from this scope reports
     * uncaught exceptions to exceptionHandler.
     */
    private val scope = GlobalScope + exceptionHandler

    private fun loadBeacon(selector: BeaconScreenSelector, query: String) {
        scope.launch(uiContext) {
            // withContext suspends until execute returns, so the when below runs back on
            // uiContext.
            val result = withContext(ioContext) {
                customNavigateUseCase.execute(selector, query)
            }

            // Loading, Empty, Error and Offline are posted as events. Success and Failure are
            // posted as states. Error's exception goes into an event, while Failure's becomes an
            // ErrorState.
            when (result) {
                is UseCaseResult.Loading -> postEvent(CustomNavigateEvent.Loading)
                UseCaseResult.Empty -> postEvent(CustomNavigateEvent.Empty)
                is UseCaseResult.Error -> postEvent(CustomNavigateEvent.Error(result.exception))
                UseCaseResult.Offline -> postEvent(CustomNavigateEvent.Offline)
                UseCaseResult.Success -> postState(CustomNavigateState.Ready)
                is UseCaseResult.Failure -> postState(ViewState.ErrorState(result.exception))
            }
        }
    }

    override fun reduce(action: ViewAction, previousState: ViewState) {
        // previousState is never read, and any other action is ignored without posting anything.
        when (action) {
            is StateReducer.CustomNavigateAction -> {
                // Each action launches a separate coroutine and earlier loads are not cancelled,
                // so overlapping loads post in the order they finish.
                loadBeacon(action.selector, action.query)
            }
            else -> return
        }
    }
}
