package com.melvinia.beacon.internal.data.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import timber.log.Timber

/**
 * @return A [LiveData] that is 'distinct' to the emission.
 * For example, if you emit [LiveData.postValue] with foo twice.
 * The 2nd emission of foo won't be emitted.
 *
 */
fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinctLiveData = MediatorLiveData<T>()

    distinctLiveData.addSource(this, object : Observer<T> {
        private var initialized = false
        private var lastObj: T? = null
        // The first value always passes, even null. After that a value equal to the last one is
        // dropped, null included.
        override fun onChanged(obj: T?) {
            if (!initialized) {
                initialized = true
            } else if ((obj != null || lastObj == null) && obj == lastObj) {
                Timber.d("emission ignored as it's either null or equal to last obj")
                return
            }

            lastObj = obj
            // postValue lets this run off the main thread, but rapid posts may merge into one.
            distinctLiveData.postValue(obj)
        }
    })

    return distinctLiveData
}
