package com.melvinia.beacon.internal.presentation.extensions

import java.util.Locale
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * An ISO-8601 instant as the device's local date, such as "Dec 1, 2026".
 */
fun String.formatForConversationTitle(): String =
    DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault())
        .format(Instant.parse(this).atZone(ZoneId.systemDefault()))
