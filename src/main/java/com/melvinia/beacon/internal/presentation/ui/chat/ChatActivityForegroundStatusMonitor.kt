/*
 * Tracks whether a lifecycle owner sits between resume and pause, so callers can poll
 * isInForeground once registerObserver has attached it.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber

class ChatActivityForegroundStatusMonitor : DefaultLifecycleObserver {
    /**
     * Starts false, so it reports background until the first onResume arrives.
     */
    private var isForeground = false

    fun registerObserver(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun isInForeground(): Boolean {
        return isForeground
    }

    override fun onPause(owner: LifecycleOwner) {
        isForeground = false
        Timber.i("ChatActivity in background")
    }

    override fun onResume(owner: LifecycleOwner) {
        isForeground = true
        Timber.i("ChatActivity in foreground")
    }
}
