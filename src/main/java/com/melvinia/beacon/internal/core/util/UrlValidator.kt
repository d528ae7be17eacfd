package com.melvinia.beacon.internal.core.util

/**
 * maxLength defaults to Int.MAX_VALUE, so omitting it checks format only.
 */
interface UrlValidator {
    /**
     * Return true if URL is valid format.
     * @param maxLength, return false if URL is larger than this length
     */
    fun isValid(url: String, maxLength: Int = Int.MAX_VALUE): Boolean
}
