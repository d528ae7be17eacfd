package com.melvinia.beacon.model

/**
 * Values the host app puts in the contact form before the customer sees it. customFields maps
 * field ids to values; attachments holds content URIs.
 */
data class PreFilledForm(
    val email: String? = null,
    val name: String? = null,
    val subject: String? = null,
    val message: String? = null,
    val customFields: Map<String, String>? = null,
    val attachments: List<String>? = null
)
