/*
 * Legacy types for custom navigation: four events named like cases of
 * CustomNavigateUseCase.UseCaseResult, and Ready, the single state.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

sealed class CustomNavigateEvent : ViewEvent() {
    object Loading : CustomNavigateEvent()
    object Empty : CustomNavigateEvent()
    data class Error(val exception: Exception) : CustomNavigateEvent()
    object Offline : CustomNavigateEvent()
}

sealed class CustomNavigateState : ViewState() {
    object Ready : CustomNavigateState()
}
