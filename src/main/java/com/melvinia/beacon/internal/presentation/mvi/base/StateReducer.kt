/*
 * A generic reducer contract. reduce returns Unit, so new states and events come out as side
 * effects; postState and postEvent simply forward, with postState passing isFinal as false.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

interface StateReducer<V, VS, VE> {
    val initialState: VS

    fun reduce(action: V, previousState: VS)

    fun setState(viewState: VS, isFinal: Boolean = false)

    fun sendEvent(viewEvent: VE)

    fun postState(viewState: VS) = setState(viewState)

    fun postEvent(viewEvent: VE) = sendEvent(viewEvent)
}
