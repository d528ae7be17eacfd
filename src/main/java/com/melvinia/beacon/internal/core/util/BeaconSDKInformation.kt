/*
 * Reports the SDK version name as a fixed string.
 */
package com.melvinia.beacon.internal.core.util

class BeaconSDKInformation : SDKInformation {
    override fun versionName(): String = "2.3.0"
}
