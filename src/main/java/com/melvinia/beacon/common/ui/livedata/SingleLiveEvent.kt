package com.melvinia.beacon.common.ui.livedata

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * One-shot events over LiveData: each value is wrapped in its own [Event].
 */
class SingleLiveEvent<T> {
    private val liveData = MutableLiveData<Event<T>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    val events: LiveData<Event<T>>
        get() = liveData

    /**
     * Main thread only; observers get the event at once.
     */
    fun send(value: T) {
        // LiveData.setValue throws when called off the main thread. Use queue from other threads.
        liveData.value = Event(value)
    }

    /**
     * Any thread; the event is delivered later on the main thread. Each queued event is sent on its
     * own, where postValue would keep only the last of several.
     */
    fun queue(value: T) {
        // Posted runnables run in order, so queued events arrive in the order they were queued.
        mainHandler.post { send(value) }
    }
}
