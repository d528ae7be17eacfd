/*
 * States and one-off events of the reply composer, subclasses of the legacy ViewState and
 * ViewEvent.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.internal.data.remote.ContactFormConfigApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.shared.presentation.model.attachment.Attachment

/**
 * An Attachment from AttachmentHelper.uploadAttachment holds the server's AttachmentKeyApi.key,
 * the key ReplyForm.attachments uses. canSend starts false.
 */
sealed class ComposeReplyState : ViewState() {
    /**
     * attachments are keyed by their upload key; draftText is the stored draft offered until the
     * customer types.
     */
    data class ReplyForm(
        val config: ContactFormConfigApi,
        val replyText: String,
        val attachments: Map<String, Attachment>,
        val hasDraft: Boolean,
        val draftText: String,
        val canSend: Boolean = false
    ) : ComposeReplyState()

    object SendingState : ComposeReplyState()
    object ReplySent : ComposeReplyState()
}

sealed class ComposeReplyEvent : ViewEvent() {
    data class ReplyError(val exception: Exception) : ComposeReplyEvent()
    object EmptyReply : ComposeReplyEvent()
    /**
     * hasText tells whether the saved draft holds any text.
     */
    data class DraftSaved(val hasText: Boolean) : ComposeReplyEvent()
    object AttachmentLimitReached : ComposeReplyEvent()
    object AttachmentsAvailable : ComposeReplyEvent()
}
