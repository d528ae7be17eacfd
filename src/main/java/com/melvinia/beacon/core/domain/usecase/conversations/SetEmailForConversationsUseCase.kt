/*
 * Saves the email, then lists that customer's conversations. The order matters because getMessages
 * reads the email from the data store.
 */
package com.melvinia.beacon.core.domain.usecase.conversations

import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.core.domain.usecase.messages.ShowPreviousMessagesUseCase
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

class SetEmailForConversationsUseCase(
    private val dataStore: BeaconDataStore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {
    suspend fun setEmail(email: String): ViewState {
        dataStore.saveEmail(email)
        return showPreviousMessagesUseCase.getMessages()
    }
}
