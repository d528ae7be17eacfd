/*
 * Validates the form against the saved contact-form settings. Only after that does it upload
 * attachments and send the message. An invalid form returns FormStateUpdate with no network call.
 * A failed upload or send returns Error instead of throwing.
 */
package com.melvinia.beacon.core.domain.usecase.message

import android.net.Uri
import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.core.presentation.model.form.FormAttachment
import com.melvinia.beacon.core.presentation.model.form.FormState
import com.melvinia.beacon.core.util.validation.EmailValidator
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.MessageApi
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState
import retrofit2.HttpException

/**
 * Checks the form against the kept contact-form settings; a form with errors comes back as a
 * FormStateUpdate, else the message is sent with its attachments. An identified customer's email
 * is the one kept.
 */
class SendMessageUseCase internal constructor(
    private val api: BeaconApi,
    private val dataStore: BeaconDataStore,
    private val attachmentHelper: AttachmentHelper
) {
    /**
     * attachments are uploaded only when the form is valid.
     */
    suspend fun send(submit: SendMessageAction.Submit, attachments: List<FormAttachment>): SendMessageState {
        val config = dataStore.contactFormConfig()
        val identified = dataStore.isIdentified()
        // Example: with showName true and a blank name, nameError is set. An identified customer
        // skips the email check. customFields keeps the required fields that are missing or blank.
        val state = FormState(
            emailInvalid = !identified && !EmailValidator.isValid(submit.email),
            messageError = submit.message.isBlank(),
            nameError = config.showName && submit.name.isBlank(),
            subjectError = config.showSubject && submit.subject.isBlank(),
            customFields = config.customFields.filter { it.required && submit.customFields[it.id].isNullOrBlank() }
        )
        if (!state.isValid) return SendMessageState.FormStateUpdate(state)

        return try {
            // Uploads run one at a time. The first failure jumps to Error, no message is sent, and
            // uploads already done stay done.
            val keys = attachments.map { attachmentHelper.uploadAttachment(Uri.parse(it.uri)).key }
            // An identified customer's stored email wins over the typed one. It becomes empty only
            // if the stored email is gone.
            val email = if (identified) dataStore.email().orEmpty() else submit.email
            val response = api.sendMessage(
                MessageApi(email, submit.name, submit.subject, submit.message, submit.customFields, keys)
            )
            // A non-2xx response is thrown here so the catch below turns it into Error.
            if (!response.isSuccessful) throw HttpException(response)
            SendMessageState.MessageSent
        } catch (exception: Exception) {
            SendMessageState.Error(exception)
        }
    }
}
