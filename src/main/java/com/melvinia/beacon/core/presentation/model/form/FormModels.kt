package com.melvinia.beacon.core.presentation.model.form

import com.melvinia.beacon.internal.domain.model.CustomField

/**
 * The form's errors; customFields lists the required custom fields left empty.
 */
data class FormState(
    val emailInvalid: Boolean = false,
    val messageError: Boolean = false,
    val nameError: Boolean = false,
    val subjectError: Boolean = false,
    val customFields: List<CustomField> = emptyList()
) {
    /**
     * A single error, or even one required custom field left empty, makes the form invalid.
     */
    val isValid: Boolean
        get() = !emailInvalid && !messageError && !nameError && !subjectError && customFields.isEmpty()
}

/**
 * A file picked for the message, by its content URI.
 */
data class FormAttachment(val name: String, val uri: String, val size: Long)
