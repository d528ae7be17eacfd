package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Starts as not foreground, so isInForeground() reports false until the first onResume after
 * registration.
 */
class ChatActivityForegroundStatusMonitor : DefaultLifecycleObserver {
    private var isForeground = false

    fun registerObserver(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.a(this)
    }

    fun isInForeground(): Boolean {
        return isForeground
    }

    /**
     * Paused counts as background, so a visible but non-focused activity reports false.
     */
    override fun onPause(owner: LifecycleOwner) {
        isForeground = false
        q.a.a.f("ChatActivity in background")
    }

    override fun onResume(owner: LifecycleOwner) {
        isForeground = true
        q.a.a.f("ChatActivity in foreground")
    }
}
