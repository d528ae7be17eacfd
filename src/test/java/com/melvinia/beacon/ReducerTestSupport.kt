package com.melvinia.beacon

import android.app.Application
import android.os.Looper
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.stubs.BeaconApiStandIn
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in on loopback, the API pointed at it, and what a legacy reducer shows.
 */
abstract class ReducerTestSupport {
    internal val standIn = BeaconApiStandIn()
    internal val server = standIn.start()
    internal val api = BeaconApi.create(server.url("/").toString())
    val context: Application = RuntimeEnvironment.getApplication()
    val dataStore = BeaconDataStore(context)

    val states = mutableListOf<ViewState>()
    val events = mutableListOf<ViewEvent>()

    @After
    fun stopServer() = server.shutdown()

    /**
     * Observers are never removed, so every later state and every unread event of the reducer are
     * added to the shared lists; an event whose content was already read is skipped.
     */
    fun <R : BaseBeaconViewStateReducer> R.observed(): R = apply {
        getViewStates().observeForever { states += it }
        getViewEvents().events.observeForever { event -> event.getContentIfNotHandled()?.let { events += it } }
    }

    /**
     * Each action is reduced against currentState() as read just before it, so it sees what
     * earlier actions set at once but not what they post for later.
     */
    fun BaseBeaconViewStateReducer.dispatch(vararg actions: ViewAction) = actions.forEach { reduce(it, currentState()) }

    /** Runs the main looper until the condition holds, while the IO threads and the stand-in work. */
    fun awaitUntil(condition: () -> Boolean) {
        // Polls every 5 ms for up to 5 s, checking the condition before the deadline, so a
        // condition that holds at the deadline still passes; otherwise check throws
        // IllegalStateException listing the states and events collected.
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; states $states, events $events" }
            Thread.sleep(POLL_MS)
        }
    }

    private companion object {
        const val TIMEOUT_MS = 5_000L
        const val POLL_MS = 5L
    }
}
