/*
 * Open base of legacy one-off events, extended by screen event classes such as HomeViewEvent;
 * CloseBeacon carries no data.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

open class ViewEvent {
    object CloseBeacon : ViewEvent()
}
