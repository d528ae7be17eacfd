package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * Open, so that each screen's states extend it from its own package.
 */
open class ViewState {
    object Empty : ViewState()
    object Idle : ViewState()
    object Loading : ViewState()
    object LoadingMore : ViewState()
    data class ErrorState(val error: Throwable) : ViewState()
    data class LoadMoreError(val error: Throwable) : ViewState()
    /**
     * ShowMoreError takes only an Exception, while the two errors above take any Throwable.
     */
    data class ShowMoreError(val error: Exception) : ViewState()
}
