package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

/**
 * Used for fetching the current date and time.
 */
interface DeviceTime {
    /**
     * Behind an interface so tests can supply a fixed time.
     */
    val now: LocalDateTime
}
