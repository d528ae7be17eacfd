/*
 * Checks the legacy base reducer with one whose reduce sets Loading, posts Idle for later and
 * sends CloseBeacon, all watched through observeForever. The test expects currentState() to start
 * as Empty and to change to Loading at once. Observers get both states and the event only after
 * the main looper is idled under Robolectric, and an event's content can be read only once.
 */
package com.melvinia.beacon

import android.os.Looper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegacyReducerTest {
    private object Go : ViewAction

    @Test
    fun legacyBaseDeliversStatesAndOneShotEvents() {
        val reducer = object : BaseBeaconViewStateReducer() {
            override fun reduce(action: ViewAction, previousState: ViewState) {
                setState(ViewState.Loading)
                postStateLater(ViewState.Idle)
                sendEvent(ViewEvent.CloseBeacon)
            }
        }
        val states = mutableListOf<ViewState>()
        val events = mutableListOf<ViewEvent?>()
        // Observers are added before any action, and the test expects them not to receive the
        // initial Empty state.
        reducer.getViewStates().observeForever { states += it }
        reducer.getViewEvents().events.observeForever { events += it.getContentIfNotHandled() }
        assertEquals(ViewState.Empty, reducer.currentState())

        reducer.reduce(Go, reducer.currentState())
        // setState is expected to update currentState() right away, while the Idle from
        // postStateLater is still queued, so the current state is Loading and not Idle.
        assertEquals(ViewState.Loading, reducer.currentState())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(ViewState.Loading, ViewState.Idle), states)
        assertEquals(listOf<ViewEvent?>(ViewEvent.CloseBeacon), events)
        // The LiveData still holds the event wrapper, but the observer has already taken its
        // content, so a second read gives null.
        assertNull(reducer.getViewEvents().events.value?.getContentIfNotHandled())
    }
}
