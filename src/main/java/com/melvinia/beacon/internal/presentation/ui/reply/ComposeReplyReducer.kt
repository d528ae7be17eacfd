/*
 * Turns compose-reply view actions into form states and one-off events for a reply screen. reduce
 * sends each action to a private handler. Handlers that change the form build a new ReplyForm
 * copy, recompute canSend, store it in the form field and post it. Attachment uploads and reply
 * sends run as coroutines on the IO context and return to the UI context to change the form or set
 * the sending flag, and uncaught failures reach ReducerExceptionHandler. LoadDraft must run before
 * the attachment and send-button actions, because those read the lateinit form without checking
 * it.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.net.Uri
import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.shared.domain.usecase.reply.SendReplyUseCase
import com.melvinia.beacon.shared.presentation.actions.ComposeAction
import com.melvinia.beacon.shared.presentation.model.attachment.Attachment
import com.melvinia.beacon.shared.storage.drafts.DraftsProvider
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class ComposeReplyReducer(
    private val sendReplyUseCase: SendReplyUseCase,
    private val datastore: BeaconDataStore,
    private val draftsProvider: DraftsProvider,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Added to the scope, so any failure in a launched coroutine that is not caught locally ends
     * up as a ViewState.ErrorState.
     */
    private val exceptionHandler = ReducerExceptionHandler(this)
    private val scope: CoroutineScope = GlobalScope + exceptionHandler
    private lateinit var form: ComposeReplyState.ReplyForm
    private lateinit var originalDraft: String
    /**
     * True from the start of a send coroutine until its result arrives, and sendOrQueue reads it
     * to choose between waiting and saving a draft.
     */
    private var sending = false
    private val emptyText = ""

    // The form holds at most three attachments
    private val isFormFull: Boolean
        get() = form.attachments.size == 3

    private fun attachmentSelected(uri: Uri) {
        // The upload runs on ioContext, and addAttachment is switched back to uiContext so that
        // form is only replaced there.
        scope.launch(ioContext) {
            try {
                val attachment: Attachment =
                    attachmentHelper.uploadAttachment(uri)
                withContext(uiContext) { addAttachment(attachment) }
            } catch (e: AttachmentUploadException) {
                // Only upload failures become a ReplyError event, and any other exception goes to
                // the scope's handler.
                queueEvent(ComposeReplyEvent.ReplyError(e))
            }
        }
    }

    private fun addAttachment(attachment: Attachment) {
        val attachments = form.attachments.toMutableMap()
        // Keyed by attachment.key, so adding a key that is already present replaces that entry
        // instead of adding a duplicate.
        attachments[attachment.key] = attachment
        form = form.copy(
            attachments = attachments,
            canSend = hasReplyContent(form.replyText, attachments.values.toList())
        )
        postStateLater(form)
    }

    private fun removeAttachment(key: String) {
        val attachments = form.attachments.toMutableMap()
        // Removing the last attachment while the text is blank turns canSend back to false.
        attachments.remove(key)
        form = form.copy(
            attachments = attachments,
            canSend = hasReplyContent(form.replyText, attachments.values.toList())
        )
        postStateLater(form)
    }

    private fun sendOrQueue(inbox: String, text: String) {
        // While a send is in progress, SendingState is posted again instead of saving the text as
        // a draft under the inbox key.
        if (sending) postStateLater(ComposeReplyState.SendingState)
        else saveDraft(inbox, text)
    }

    private fun sendReply(inbox: String, text: String, attachments: List<Attachment>) {
        // Example: the text "  " with no attachments only queues EmptyReply and starts no
        // coroutine.
        if (!hasReplyContent(text, attachments)) queueEvent(ComposeReplyEvent.EmptyReply)
        else {
            scope.launch(uiContext) {
                // The flag is set before SendingState is posted, so a SendOrQueue that arrives
                // during the send sees it.
                setSending(true)
                postStateLater(ComposeReplyState.SendingState)

                withContext(ioContext) {
                    val result = sendReplyUseCase.execute(inbox, text, attachments)
                    // The flag is cleared before the use case's result is posted directly as the
                    // next state.
                    setSending(false)
                    postStateLater(result)
                }
            }
        }
    }

    /**
     * Blank text counts only when there are no attachments, so "  " with one attachment gives
     * true.
     */
    private fun hasReplyContent(text: String, attachments: List<Attachment>): Boolean =
        attachments.isNotEmpty() || text.isNotBlank()

    private fun loadDraft(key: String) {
        // A repeated LoadDraft posts the current form again, which keeps typed text and
        // attachments and skips reading the stored draft.
        if (::form.isInitialized) {
            postStateLater(form)
            return
        }

        val config = datastore.contactFormConfig()
        originalDraft = draftsProvider.getDraft(key)
        // The reply text starts empty. The stored draft is carried separately, together with a
        // flag that is true when the draft is not empty.
        form = ComposeReplyState.ReplyForm(config, emptyText, emptyMap(), originalDraft.isNotEmpty(), originalDraft)
        postStateLater(form)
    }

    fun setSending(value: Boolean) {
        sending = value
    }

    private fun saveDraft(key: String, text: String) {
        draftsProvider.saveDraft(key, text)
        // The event tells whether the saved text had content, so saving "" gives
        // DraftSaved(false).
        queueEvent(ComposeReplyEvent.DraftSaved(text.isNotBlank()))
    }

    private fun updateBody(body: String) {
        if (::form.isInitialized) {
            // Any edit clears draftText, which leaves replyText as the only text in the form.
            form = form.copy(
                replyText = body,
                canSend = hasReplyContent(body, form.attachments.values.toList()),
                draftText = emptyText
            )
            postStateLater(form)
        } else postStateLater(ViewState.Empty)
    }


    private fun updateSendButton() {
        // The limit event is chosen only when exactly three attachments are present.
        val event = when (isFormFull) {
            true -> ComposeReplyEvent.AttachmentLimitReached
            false -> ComposeReplyEvent.AttachmentsAvailable
        }

        queueEvent(event)
    }

    override fun reduce(action: ViewAction, previousState: ViewState): Unit = when (action) {
        is ComposeAction.LoadDraft -> { loadDraft(action.key) }
        is ComposeAction.AttachmentSelected -> { attachmentSelected(action.uri) }
        is ComposeAction.RemoveAttachment -> { removeAttachment(action.key) }
        is ComposeAction.SendReply -> { sendReply(action.key, action.text, action.attachments) }
        is ComposeAction.SendOrQueue -> { sendOrQueue(action.key, action.text) }
        is ComposeAction.UpdateBody -> { updateBody(action.body) }
        is ComposeAction.UpdateSendButton -> { updateSendButton() }
        else -> {
            // Any action not matched above posts Idle.
            postStateLater(ViewState.Idle)
        }
    }

    private class ReducerExceptionHandler(
        private val reducer: ComposeReplyReducer
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "BeaconComposeReplyReducer CoroutineExceptionHandler Caught $exception")
            reducer.postStateLater(ViewState.ErrorState(exception))
        }
    }
}
