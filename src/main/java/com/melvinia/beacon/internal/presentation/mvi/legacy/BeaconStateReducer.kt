/*
 * Legacy reducer contract that exposes states as LiveData and events as a SingleLiveEvent.
 * postState and postEvent just call setState and sendEvent unless overridden, so they add no
 * thread switch of their own.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LiveData
import com.melvinia.beacon.common.ui.livedata.SingleLiveEvent

interface BeaconStateReducer {
    fun getViewStates(): LiveData<ViewState>

    fun getViewEvents(): SingleLiveEvent<ViewEvent>

    fun initialState(): ViewState

    fun setState(viewState: ViewState)

    fun sendEvent(viewEvent: ViewEvent)

    fun reduce(action: ViewAction, previousState: ViewState)

    fun postState(viewState: ViewState) = setState(viewState)

    fun postEvent(viewEvent: ViewEvent) = sendEvent(viewEvent)
}
