/*
 * Moshi adapter that writes FocusMode as one of three fixed strings and reads those strings back.
 */
package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class BeaconFocusModeArticleAdapter {

    @ToJson
    fun toJson(focusMode: FocusMode): String {
        return when (focusMode) {
            FocusMode.SELF_SERVICE -> selfServiceJSON
            FocusMode.NEUTRAL -> neutralJSON
            FocusMode.ASK_FIRST -> askFirstJSON
        }
    }

    @FromJson
    fun fromJson(json: String): FocusMode {
        // Matching is exact and case-sensitive; any other string, for example "SelfService",
        // decodes as NEUTRAL instead of failing.
        return when (json) {
            selfServiceJSON -> FocusMode.SELF_SERVICE
            neutralJSON -> FocusMode.NEUTRAL
            askFirstJSON -> FocusMode.ASK_FIRST
            else -> FocusMode.NEUTRAL
        }
    }

    companion object {
        const val selfServiceJSON = "selfService"
        const val neutralJSON = "neutral"
        const val askFirstJSON = "askFirst"
    }
}
