/*
 * Asks for the first page of previous messages, or for more from an offset.
 */
package com.melvinia.beacon.core.store.action

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class PreviousMessagesAction : ViewAction {
    object ShowPreviousMessages : PreviousMessagesAction()
    data class ShowMorePreviousMessages(val offset: Int) : PreviousMessagesAction()
}
