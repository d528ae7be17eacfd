/*
 * Rejects a URL longer than maxLength without parsing it, otherwise applies Android's URL format
 * check.
 */
package com.melvinia.beacon.internal.core.util

import android.webkit.URLUtil

class AndroidURLValidator : UrlValidator {

    override fun isValid(url: String, maxLength: Int): Boolean {
        return url.takeIf { it.length <= maxLength }?.let {
            URLUtil.isValidUrl(it)
        } == true
    }
}
