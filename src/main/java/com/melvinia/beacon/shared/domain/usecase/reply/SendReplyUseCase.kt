/*
 * Sends a reply to a conversation and turns the outcome into a view state:
 * ComposeReplyState.ReplySent on success, ViewState.ErrorState carrying the exception otherwise.
 */
package com.melvinia.beacon.shared.domain.usecase.reply

import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.ReplyApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyState
import com.melvinia.beacon.shared.presentation.model.attachment.Attachment
import retrofit2.HttpException

internal class SendReplyUseCase(private val api: BeaconApi) {
    suspend fun execute(conversationId: String, text: String, attachments: List<Attachment>): ViewState = try {
        val response = api.sendReply(conversationId, ReplyApi(text, attachments.map { it.key }))
        // A non-success status is thrown as an HttpException so the catch below reports it the
        // same way as a network failure.
        if (!response.isSuccessful) throw HttpException(response)
        ComposeReplyState.ReplySent
    } catch (exception: Exception) {
        ViewState.ErrorState(exception)
    }
}
