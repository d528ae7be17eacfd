/*
 * Loads previous conversation messages and sets the login email for conversations, turning each
 * action into background work whose results are posted as view states. Every action goes through
 * executeUseCase, which launches on the IO context in a global scope. The block first posts a
 * loading state and then posts the use case result. An Exception from the block becomes an error
 * state through onError, while any other throwable reaches ConversationsExceptionHandler.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.core.domain.usecase.conversations.SetEmailForConversationsUseCase
import com.melvinia.beacon.core.domain.usecase.messages.ShowPreviousMessagesUseCase
import com.melvinia.beacon.core.store.action.PreviousMessagesAction
import com.melvinia.beacon.core.presentation.action.login.SetLoginAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ConversationsReducer(
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase,
    private val setEmailForConversationsUseCase: SetEmailForConversationsUseCase,
    uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * The handler is given this reducer so it can post ErrorState for failures that executeUseCase
     * does not catch.
     */
    private val exceptionHandler = ConversationsExceptionHandler(this)
    private val coroutineScope = GlobalScope + exceptionHandler

    override fun reduce(action: ViewAction, previousState: ViewState) {
        when (action) {
            is PreviousMessagesAction.ShowPreviousMessages -> showPreviousMessages()
            is PreviousMessagesAction.ShowMorePreviousMessages -> showMorePreviousMessages(action.offset)
            is SetLoginAction -> setLogin(action.email)
        }
    }

    /**
     * Paging posts LoadingMore and ShowMoreError rather than Loading and ErrorState, and passes
     * the offset through to the use case.
     */
    private fun showMorePreviousMessages(offset: Int) {
        executeUseCase(
            block = {
                postStateLater(ViewState.LoadingMore)
                postStateLater(showPreviousMessagesUseCase.getMessages(offset))
            },
            onError = {
                postStateLater(ViewState.ShowMoreError(it))
            }
        )
    }

    private fun setLogin(login: String) {
        executeUseCase(
            block = {
                postStateLater(ViewState.Loading)
                postStateLater(setEmailForConversationsUseCase.setEmail(login))
            },
            onError = {
                postStateLater(ViewState.ErrorState(it))
            }
        )
    }

    /**
     * Only Exception is caught, so other throwables go to the scope's exception handler. onError
     * runs on the IO context, which is why the callbacks post with postStateLater.
     */
    private fun executeUseCase(block: suspend () -> Unit, onError: (Exception) -> Unit) {
        coroutineScope.launch(ioContext) {
            try {
                block()
            } catch (exception: Exception) {
                onError(exception)
            }
        }
    }

    /**
     * The first page is requested without an offset, so the use case's default applies.
     */
    private fun showPreviousMessages() {
        executeUseCase(
            block = {
                postStateLater(ViewState.Loading)
                postStateLater(showPreviousMessagesUseCase.getMessages())
            },
            onError = {
                postStateLater(ViewState.ErrorState(it))
            }
        )
    }
}
