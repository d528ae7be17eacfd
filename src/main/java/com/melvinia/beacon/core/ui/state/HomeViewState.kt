/*
 * Home screen states for the legacy reducer, all subclasses of the legacy ViewState. Empty and
 * Unavailable carry nothing, Loaded carries the content, and Status holds either a config message
 * or a HomeEvent on its own. Updating pairs a Loaded with one Status and the beacon's FocusMode.
 */
package com.melvinia.beacon.core.ui.state

import com.melvinia.beacon.core.ui.model.HomeEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.Article
import com.melvinia.beacon.model.FocusMode

sealed class HomeViewState : ViewState() {
    object Empty : HomeViewState()

    object Unavailable : HomeViewState()

    data class Loaded(
        val showSearchInput: Boolean,
        val title: String?,
        val articles: List<Article>
    ) : HomeViewState()

    sealed class Status : HomeViewState() {
        data class Config(val message: String?) : Status()
        data class Event(val event: HomeEvent) : Status()
    }

    /** The loaded home with a status shown over it. */
    sealed class Updating : HomeViewState() {
        /**
         * There are two classes rather than one generic pair, so a when can tell a config status
         * from an event status without casting.
         */
        data class WithConfig(val loaded: Loaded, val status: Status.Config, val focusMode: FocusMode) : Updating()
        data class WithEvent(val loaded: Loaded, val status: Status.Event, val focusMode: FocusMode) : Updating()
    }
}
