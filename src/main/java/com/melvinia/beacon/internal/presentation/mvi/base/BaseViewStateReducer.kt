/*
 * Keeps the current view state in a MediatorLiveData and one-shot view events in a SingleLiveEvent
 * for StateReducer subclasses. setState wraps each state together with its final flag, and
 * currentState reads the state back.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged

import com.melvinia.beacon.common.ui.livedata.Event
import com.melvinia.beacon.common.ui.livedata.SingleLiveEvent

abstract class BaseViewStateReducer<V, VS, VE> : StateReducer<V, VS, VE>,
    DefaultLifecycleObserver {
    private val viewStates = MediatorLiveData<ViewState<VS>>()
    private val viewEvents = SingleLiveEvent<VE>()

    fun getViewStates(): LiveData<ViewState<VS>> {
        // Each call builds a new distinct-until-changed LiveData, so a ViewState equal to the one
        // just before is not re-emitted.
        return viewStates.distinctUntilChanged()
    }

    fun getViewEvents(): LiveData<Event<VE>> {
        return viewEvents.events
    }

    fun currentState(): VS {
        // Before any setState this returns initialState, which is never stored.
        return viewStates.value?.state ?: initialState
    }

    override fun setState(viewState: VS, isFinal: Boolean) {
        // The isFinal argument is stored as isUserFacingError.
        viewStates.value = ViewState(state = viewState, isUserFacingError = isFinal)
    }

    override fun sendEvent(viewEvent: VE) {
        viewEvents.send(viewEvent)
    }

}
