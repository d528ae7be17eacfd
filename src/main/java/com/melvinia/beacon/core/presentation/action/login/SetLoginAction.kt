/*
 * An action that carries the email to log in with.
 */
package com.melvinia.beacon.core.presentation.action.login

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

data class SetLoginAction(val email: String) : ViewAction
