package com.melvinia.beacon.common.ui.livedata

/**
 * Wraps a value that is to be handled once, such as a navigation or a message.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    /**
     * Returns the content once; later calls return null.
     */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            // The flag is set before the content is returned, so every later caller and observer
            // gets null.
            hasBeenHandled = true
            content
        }
}
