/*
 * Null is invalid; otherwise the whole string must match Patterns.EMAIL_ADDRESS, so surrounding
 * spaces fail.
 */
package com.melvinia.beacon.core.util.validation

import android.util.Patterns

object EmailValidator {
    fun isValid(email: String?): Boolean = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
