/*
 * A one-method contract that supplies the SDK's version name as a string.
 */
package com.melvinia.beacon.internal.core.util

interface SDKInformation {
    fun versionName(): String
}
