/*
 * Provides a singleton androidx Function for places that need a mapping from ChatResult to its
 * Event wrapper.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import com.melvinia.beacon.core.domain.chat.model.ChatResult
import com.melvinia.beacon.common.ui.livedata.Event

/**
 * Wraps each value in a one-shot [Event].
 */
internal object ResultMapper : androidx.arch.core.util.Function<ChatResult, Event<ChatResult>> {
    override fun apply(t: ChatResult): Event<ChatResult> = Event(t)
}
