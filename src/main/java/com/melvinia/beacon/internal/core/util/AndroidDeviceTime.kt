/*
 * Supplies the current local date and time from the device clock.
 */
package com.melvinia.beacon.internal.core.util

import org.threeten.bp.LocalDateTime

class AndroidDeviceTime : DeviceTime {
    override val now: LocalDateTime
        get() = LocalDateTime.now()
}
