package com.melvinia.beacon.internal.core.model

/**
 * What was entered in a custom field: for a choice, the option's id and its text.
 */
data class CustomFieldValue(val id: String, val value: String)
