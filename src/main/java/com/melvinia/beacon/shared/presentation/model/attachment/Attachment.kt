package com.melvinia.beacon.shared.presentation.model.attachment

/**
 * An uploaded file, by the key the API gave it.
 */
data class Attachment(val key: String, val filename: String)
