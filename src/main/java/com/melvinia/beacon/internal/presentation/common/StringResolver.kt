/*
 * Reads the chat's agents title, agents subtitle and ended title from string resources through the
 * held Context, resolving them afresh on each call.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import com.melvinia.beacon.ui.R

class StringResolver(private val context: Context) {
    fun agentsTitle(): String = context.getString(R.string.beacon_chat_agents_title)

    fun agentsSubtitle(): String = context.getString(R.string.beacon_chat_agents_subtitle)

    fun endedTitle(): String = context.getString(R.string.beacon_chat_ended_title)
}
