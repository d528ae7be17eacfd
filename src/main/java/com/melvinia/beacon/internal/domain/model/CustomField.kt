package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue

/**
 * A field of the contact form that the beacon's owner added.
 */
data class CustomField(val id: String, val name: String, val required: Boolean = false)

/**
 * The value of a custom field that nothing was entered in.
 */
val emptyCustomFieldValue = CustomFieldValue("", "")

/**
 * Raised for a file that can't be read, is too large, or fails to upload; cause keeps the
 * underlying error.
 */
class AttachmentUploadException(message: String, cause: Throwable? = null) : Exception(message, cause)
