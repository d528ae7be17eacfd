/*
 * Wraps a screen state of type VS with an isUserFacingError flag.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

data class ViewState<VS>(val state: VS, val isUserFacingError: Boolean)
