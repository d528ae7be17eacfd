package com.melvinia.beacon

import android.content.Context
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.ConfigApi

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

    internal fun config(): ConfigApi? = preferences.getString(KEY_CONFIG, null)?.let { configAdapter.fromJson(it) }

    internal fun saveConfig(config: ConfigApi) = preferences.edit().putString(KEY_CONFIG, configAdapter.toJson(config)).apply()

    private companion object {
        val configAdapter = BeaconApi.moshi.adapter(ConfigApi::class.java)
        const val KEY_CONFIG = "config"
        const val PREFERENCES = "beacon"
        const val KEY_BEACON_ID = "beacon_id"
        const val KEY_EMAIL = "email"
    }
}
