/*
 * Builds form attachments from picked content Uris and uploads them. uploadAttachment calls attach
 * first, so the size cap is checked before any byte is read. It then loads the whole file into
 * memory, posts it as application/octet-stream, and returns an Attachment holding the server's key
 * and the file name. Upload failures are also wrapped in AttachmentUploadException, with the cause
 * kept.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.melvinia.beacon.core.presentation.model.form.FormAttachment
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.shared.presentation.model.attachment.Attachment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads picked files through the ContentResolver and uploads them. A file that can't be read, or
 * is larger than MAX_SIZE, is refused with an AttachmentUploadException.
 */
class AttachmentHelper internal constructor(private val context: Context, private val api: BeaconApi) {

    fun attach(uri: Uri): FormAttachment {
        val cursor = context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
        ) ?: throw AttachmentUploadException("$uri can't be read")
        val attachment = cursor.use {
            // use closes the cursor even when this throws. The columns below are read by position,
            // so 0 and 1 must follow the projection order.
            if (!it.moveToFirst()) throw AttachmentUploadException("$uri can't be read")
            FormAttachment(it.getString(0), uri.toString(), it.getLong(1))
        }
        // The check is strictly greater, so a file of exactly 10,485,760 bytes passes and one byte
        // more is refused.
        if (attachment.size > MAX_SIZE) throw AttachmentUploadException("${attachment.name} is larger than $MAX_SIZE bytes")
        return attachment
    }

    suspend fun uploadAttachment(uri: Uri): Attachment {
        val attachment = attach(uri)
        // A null stream falls to the elvis below, while an exception during opening or reading is
        // wrapped with its cause.
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (exception: Exception) {
            throw AttachmentUploadException("${attachment.name} can't be read", exception)
        } ?: throw AttachmentUploadException("${attachment.name} can't be read")
        val response = try {
            api.uploadAttachment(attachment.name, bytes.toRequestBody(OCTET_STREAM))
        } catch (exception: Exception) {
            throw AttachmentUploadException("${attachment.name} was not uploaded", exception)
        }
        return Attachment(response.key, attachment.name)
    }

    private companion object {
        const val MAX_SIZE = 10L * 1024 * 1024
        val OCTET_STREAM = "application/octet-stream".toMediaType()
    }
}
