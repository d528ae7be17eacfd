package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a link outside the SDK, in whatever app the device has for it.
 */
class ExternalLinkHandler(private val context: Context) {
    fun open(url: String) {
        // NEW_TASK is needed when context is not an Activity; with no app for the url,
        // startActivity throws.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
