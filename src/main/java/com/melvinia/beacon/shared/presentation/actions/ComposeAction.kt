/*
 * Actions the reply compose screen sends to its reducer: loading a draft, picking and removing
 * attachments, editing the body, refreshing the send button and sending. Only SendReply carries
 * Attachment values, which already have keys from upload; SendOrQueue carries just the text.
 */
package com.melvinia.beacon.shared.presentation.actions

import android.net.Uri
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.shared.presentation.model.attachment.Attachment

/**
 * key is the conversation the reply goes to, which also keys its draft.
 */
sealed class ComposeAction : ViewAction {
    data class LoadDraft(val key: String) : ComposeAction()
    data class AttachmentSelected(val uri: Uri) : ComposeAction()
    data class RemoveAttachment(val key: String) : ComposeAction()
    data class SendReply(val key: String, val text: String, val attachments: List<Attachment>) : ComposeAction()
    data class SendOrQueue(val key: String, val text: String) : ComposeAction()
    data class UpdateBody(val body: String) : ComposeAction()
    object UpdateSendButton : ComposeAction()
}
