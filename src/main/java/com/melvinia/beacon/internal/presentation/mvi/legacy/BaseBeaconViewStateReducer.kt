/*
 * Legacy reducer that keeps a ViewState in a MutableLiveData and sends ViewEvent values through a
 * SingleLiveEvent, exposing both holders to callers directly.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData

import com.melvinia.beacon.common.ui.livedata.SingleLiveEvent

abstract class BaseBeaconViewStateReducer : BeaconStateReducer, DefaultLifecycleObserver {
    private val viewStates = MutableLiveData<ViewState>()
    private val viewEvents = SingleLiveEvent<ViewEvent>()

    override fun getViewStates(): MutableLiveData<ViewState> {
        return viewStates
    }

    override fun getViewEvents(): SingleLiveEvent<ViewEvent> {
        return viewEvents
    }

    fun currentState(): ViewState {
        // Before any state is set, this falls back to initialState, which is ViewState.Empty
        // unless overridden.
        return viewStates.value ?: initialState()
    }

    override fun initialState(): ViewState {
        return ViewState.Empty
    }

    override fun setState(viewState: ViewState) {
        viewStates.value = viewState
    }

    fun postStateLater(viewState: ViewState) {
        // postValue applies the state later on the main thread, so currentState may still return
        // the old value right after this call.
        viewStates.postValue(viewState)
    }

    override fun sendEvent(viewEvent: ViewEvent) {
        viewEvents.send(viewEvent)
    }

    fun queueEvent(viewEvent: ViewEvent) {
        viewEvents.queue(viewEvent)
    }
}
