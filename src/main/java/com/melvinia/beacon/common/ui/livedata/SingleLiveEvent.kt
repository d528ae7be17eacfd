package com.melvinia.beacon.common.ui.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * One-shot events over LiveData: each value is wrapped in its own [Event].
 */
class SingleLiveEvent<T> {
    private val liveData = MutableLiveData<Event<T>>()

    val events: LiveData<Event<T>>
        get() = liveData

    /**
     * Main thread only; observers get the event at once.
     */
    fun send(value: T) {
        liveData.value = Event(value)
    }

    /**
     * Any thread; the event is delivered later on the main thread.
     */
    fun queue(value: T) {
        liveData.postValue(Event(value))
    }
}
