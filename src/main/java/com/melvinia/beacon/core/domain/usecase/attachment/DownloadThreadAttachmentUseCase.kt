package com.melvinia.beacon.core.domain.usecase.attachment

import android.content.Context
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import java.io.File

/**
 * Downloads a thread's attachment into the app's cache and gives the file. Throws when it can't.
 */
internal class DownloadThreadAttachmentUseCase(private val api: BeaconApi, private val context: Context) {

    suspend operator fun invoke(threadId: String, attachment: BeaconAttachment): File {
        // Each thread gets its own folder. mkdirs returns false when the folder already exists,
        // and that result is not used.
        val directory = File(context.cacheDir, "attachments/$threadId").apply { mkdirs() }
        // Taking .name drops any directory part of the given filename, so the file stays inside
        // the folder. A repeated name overwrites the earlier file.
        val file = File(directory, File(attachment.filename).name)
        api.attachment(attachment.id).byteStream().use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
