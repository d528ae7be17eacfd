package com.melvinia.beacon.core.domain.chat

import com.melvinia.beacon.BeaconDataStore

/**
 * Chat is on when the SDK's last loaded settings say so.
 */
class ChatState(private val dataStore: BeaconDataStore) {
    /**
     * With no config kept the result is false, so chat counts as off until a config is saved.
     */
    fun isEnabled(): Boolean = dataStore.config()?.chatEnabled == true
}
