package com.melvinia.beacon.core.domain.usecase.messages

import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversations.PreviousConversationsState

/**
 * Lists the known customer's conversations; with no customer, or none of them, there is nothing
 * to show. Throws when the list can't be fetched.
 */
class ShowPreviousMessagesUseCase internal constructor(private val api: BeaconApi, private val dataStore: BeaconDataStore) {

    /**
     * Returns Empty without calling the API when no customer email is stored.
     */
    suspend fun getMessages(offset: Int = 0): ViewState {
        val email = dataStore.email() ?: return ViewState.Empty
        val page = api.conversations(email, offset)
        // Only an empty first page means there is nothing to show; an empty later page still
        // returns a state with its hasMore.
        if (page.items.isEmpty() && offset == 0) return ViewState.Empty
        return PreviousConversationsState(page.items, offset, page.hasMore)
    }
}
