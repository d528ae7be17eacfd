/*
 * Holds CustomNavigateAction, a legacy ViewAction carrying the selector and query that
 * CustomNavigateUseCase.execute takes.
 */
package com.melvinia.beacon.feature.ui.reducer

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

internal object StateReducer {
    data class CustomNavigateAction(val selector: BeaconScreenSelector, val query: String) : ViewAction
}
