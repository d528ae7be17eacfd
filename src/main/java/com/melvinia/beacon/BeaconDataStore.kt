/*
 * Keeps the beacon id, the customer's email, the fetched settings and the prefilled form as
 * strings in one private SharedPreferences file. The settings and the form are stored as JSON,
 * written and read through adapters from BeaconApi.moshi. Writes go through apply, so a read on
 * the same preferences sees the new value at once while the disk write happens later.
 */
package com.melvinia.beacon

import android.content.Context
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.ConfigApi
import com.melvinia.beacon.internal.data.remote.ContactFormConfigApi
import com.melvinia.beacon.model.PreFilledForm

/**
 * The SDK's local settings, kept in SharedPreferences.
 */
class BeaconDataStore(context: Context) {
    /**
     * Each instance opens the same file name, so instances made from any Context share their
     * values.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A session starts once a beacon has been loaded.
     */
    fun hasSession(): Boolean = beaconId() != null

    /**
     * This and isIdentified test only that an email is stored. An empty stored string still counts
     * as a user.
     */
    fun hasUser(): Boolean = email() != null

    /**
     * The customer is known once their email is kept.
     */
    fun isIdentified(): Boolean = hasUser()

    /**
     * Stays null until saveBeaconId is called, so hasSession is false before then.
     */
    fun beaconId(): String? = preferences.getString(KEY_BEACON_ID, null)

    fun saveBeaconId(beaconId: String) = preferences.edit().putString(KEY_BEACON_ID, beaconId).apply()

    fun email(): String? = preferences.getString(KEY_EMAIL, null)

    fun saveEmail(email: String) = preferences.edit().putString(KEY_EMAIL, email).apply()

    /**
     * Null when nothing is saved. A stored string that Moshi cannot parse throws instead.
     */
    internal fun config(): ConfigApi? = preferences.getString(KEY_CONFIG, null)?.let { configAdapter.fromJson(it) }

    internal fun saveConfig(config: ConfigApi) = preferences.edit().putString(KEY_CONFIG, configAdapter.toJson(config)).apply()

    /**
     * Falls back to default contact-form settings when no config has been saved.
     */
    internal fun contactFormConfig(): ContactFormConfigApi = config()?.contactForm ?: ContactFormConfigApi()

    fun isAttachmentsEnabled(): Boolean = contactFormConfig().attachmentsEnabled

    fun preFilledForm(): PreFilledForm? = preferences.getString(KEY_PREFILLED_FORM, null)?.let { formAdapter.fromJson(it) }

    fun setPreFilledForm(form: PreFilledForm) =
        preferences.edit().putString(KEY_PREFILLED_FORM, formAdapter.toJson(form)).apply()

    private companion object {
        // Built once and shared by every instance.
        val configAdapter = BeaconApi.moshi.adapter(ConfigApi::class.java)
        val formAdapter = BeaconApi.moshi.adapter(PreFilledForm::class.java)
        const val KEY_PREFILLED_FORM = "prefilled_form"
        const val KEY_CONFIG = "config"
        const val PREFERENCES = "beacon"
        const val KEY_BEACON_ID = "beacon_id"
        const val KEY_EMAIL = "email"
    }
}
