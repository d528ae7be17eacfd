package com.melvinia.beacon.shared.storage.drafts

import android.content.Context

/**
 * Reply drafts kept on the device, one per conversation.
 */
class DraftsProvider(context: Context) {
    /**
     * Renaming this file would lose every draft already stored.
     */
    private val preferences = context.getSharedPreferences("beacon_drafts", Context.MODE_PRIVATE)

    /**
     * A conversation with no draft yields an empty string, never null.
     */
    fun getDraft(key: String): String = preferences.getString(key, "").orEmpty()

    /**
     * apply() writes to disk in the background. A getDraft in the same process sees the new text
     * right away.
     */
    fun saveDraft(key: String, text: String) = preferences.edit().putString(key, text).apply()
}
