package com.melvinia.beacon

import android.content.Context

/**
 * The SDK's local settings, kept in SharedPreferences.
 */
class BeaconDataStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A session starts once a beacon has been loaded.
     */
    fun hasSession(): Boolean = beaconId() != null

    fun hasUser(): Boolean = email() != null

    fun beaconId(): String? = preferences.getString(KEY_BEACON_ID, null)

    fun saveBeaconId(beaconId: String) = preferences.edit().putString(KEY_BEACON_ID, beaconId).apply()

    fun email(): String? = preferences.getString(KEY_EMAIL, null)

    fun saveEmail(email: String) = preferences.edit().putString(KEY_EMAIL, email).apply()

    private companion object {
        const val PREFERENCES = "beacon"
        const val KEY_BEACON_ID = "beacon_id"
        const val KEY_EMAIL = "email"
    }
}
