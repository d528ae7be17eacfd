package com.melvinia.beacon.core.domain.usecase.message

import android.net.Uri
import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState

/**
 * Fetches the beacon's contact-form settings, keeps them, and builds the form with what the host
 * prefilled. Throws when the settings can't be fetched.
 */
class LoadMessageFormUseCase internal constructor(
    private val api: BeaconApi,
    private val dataStore: BeaconDataStore,
    private val attachmentHelper: AttachmentHelper
) {
    suspend fun load(): SendMessageState.Form {
        val config = api.config()
        // The config is kept here so that sending checks against the same contact-form settings.
        dataStore.saveConfig(config)
        val prefilled = dataStore.preFilledForm()
        // With no prefilled form, there are no attachments and the custom fields start empty.
        val attachments = prefilled?.attachments.orEmpty()
            .map { attachmentHelper.attach(Uri.parse(it)) }
            .associateBy { it.name }
        return SendMessageState.Form(
            config = config.contactForm,
            customFieldValues = prefilled?.customFields.orEmpty().toMutableMap(),
            attachments = attachments,
            preFilledForm = prefilled
        )
    }
}
