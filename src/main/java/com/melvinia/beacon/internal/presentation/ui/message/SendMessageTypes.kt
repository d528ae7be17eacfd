/*
 * The contact form's legacy MVI types, each extending the matching legacy base: SendMessageAction
 * for what the form does, SendMessageEvent for one-off signals and SendMessageState for what it
 * shows. Submit's customFields has the same shape as MessageApi.customFields, mapping field id to
 * text.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.core.presentation.model.form.FormAttachment
import com.melvinia.beacon.core.presentation.model.form.FormState
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.data.remote.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.PreFilledForm

sealed class SendMessageAction : ViewAction {
    object Load : SendMessageAction()
    object Retry : SendMessageAction()
    object UpdateSubmitState : SendMessageAction()
    data class PrefillForm(val data: PreFilledForm) : SendMessageAction()

    /** customFields maps field ids to what was entered. */
    data class Submit(
        val name: String,
        val email: String,
        val subject: String,
        val message: String,
        val customFields: Map<String, String> = emptyMap()
    ) : SendMessageAction()

    /**
     * Carries the whole field plus the value's id and text, while Form keeps only one string per
     * field id.
     */
    data class CustomFieldChanged(val field: CustomField, val value: CustomFieldValue) : SendMessageAction()
    data class EmailChanged(val email: String) : SendMessageAction()
    data class MessageChanged(val message: String) : SendMessageAction()
    data class NameChanged(val name: String) : SendMessageAction()
    data class SubjectChanged(val subject: String) : SendMessageAction()
    /**
     * A Uri, the input that AttachmentHelper.attach and uploadAttachment take.
     */
    data class AttachmentSelected(val uri: Uri) : SendMessageAction()
    /**
     * Identified by name, the key the Form's attachments map uses, so two files with the same name
     * share one entry.
     */
    data class RemoveAttachment(val name: String) : SendMessageAction()
    object UpdateAttachmentsState : SendMessageAction()
    object Close : SendMessageAction()
}

sealed class SendMessageEvent : ViewEvent() {
    object AttachmentsEnabled : SendMessageEvent()
    object AttachmentsDisabled : SendMessageEvent()
    object ThreeFieldForm : SendMessageEvent()
    object TwoFieldForm : SendMessageEvent()
    /**
     * Holds an Exception, while SendMessageState.Error takes any Throwable.
     */
    data class Error(val exception: Exception) : SendMessageEvent()
}

/**
 * Form.customFieldValues is a MutableMap, and a data class copy shares it, so a change made
 * through one Form shows in every copy of it.
 */
sealed class SendMessageState : ViewState() {
    /**
     * The form as loaded and edited: attachments by name, custom field values by field id, and
     * what the host prefilled.
     */
    data class Form(
        val config: ContactFormConfigApi,
        val state: FormState = FormState(),
        val customFieldValues: MutableMap<String, String> = mutableMapOf(),
        val attachments: Map<String, FormAttachment> = emptyMap(),
        val submitEnabled: Boolean = false,
        val preFilledForm: PreFilledForm? = null
    ) : SendMessageState()

    /**
     * Carries only a FormState, not the config, values or attachments a Form holds.
     */
    data class FormStateUpdate(val state: FormState) : SendMessageState()
    object MessageSent : SendMessageState()
    data class Error(val exception: Throwable) : SendMessageState()
}
