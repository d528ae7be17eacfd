/*
 * Turns send-message screen actions into posted states and queued events, keeping one loaded Form
 * as the state that later edits read. reduce sends each action to a handler. Field edits recompute
 * an error flag on form.state and pass through updateForm, which sets submitEnabled from validity
 * and posts a new copy of the form. Loading, attaching and sending launch coroutines on a
 * GlobalScope that carries an exception handler. The work runs on ioContext and the results are
 * applied on uiContext. Most handlers read the lateinit form, so a Load must finish before edits,
 * attachments or a submit arrive; otherwise reading form throws.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.core.util.validation.EmailValidator
import com.melvinia.beacon.core.domain.usecase.message.LoadMessageFormUseCase
import com.melvinia.beacon.core.domain.usecase.message.SendMessageUseCase
import com.melvinia.beacon.core.presentation.action.login.SetLoginAction
import com.melvinia.beacon.core.presentation.model.form.FormAttachment
import com.melvinia.beacon.core.presentation.model.form.FormState
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent.CloseBeacon
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.ErrorState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.Idle
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.Loading
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.AttachmentSelected
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Close
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.CustomFieldChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.EmailChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Load
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.MessageChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.NameChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.PrefillForm
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.RemoveAttachment
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Retry
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Submit
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.SubjectChanged
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.UpdateAttachmentsState
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.UpdateSubmitState
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageEvent.AttachmentsDisabled
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageEvent.AttachmentsEnabled
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageEvent.ThreeFieldForm
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageEvent.TwoFieldForm
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.Form
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.FormStateUpdate
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState.MessageSent
import com.melvinia.beacon.model.PreFilledForm
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * uiContext and ioContext default to the Main and IO dispatchers. Passing other contexts changes
 * where loading, attaching and sending run and where their results are written back to form.
 */
class SendMessageReducer(
    private val datastore: BeaconDataStore,
    private val loadMessageFormUseCase: LoadMessageFormUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Receives uncaught failures from coroutines launched on scope, logs them and posts
     * ErrorState. This covers any failure while sending and any attach failure other than
     * AttachmentUploadException. loadForm catches its own failures and posts
     * SendMessageState.Error instead.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "BeaconSendMessageReducer CoroutineExceptionHandler Caught $exception")
            postStateLater(ErrorState(exception))
        }
    }

    /**
     * Adding exceptionHandler to GlobalScope makes every launch on scope report uncaught failures
     * through that handler.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Set once by a successful load, then replaced by copies on each change. Only storeCustomField
     * changes it in place.
     */
    private lateinit var form: Form

    /**
     * Close only queues CloseBeacon. SetLoginAction stores the email and posts nothing. Any action
     * not listed here posts Idle.
     */
    override fun reduce(action: ViewAction, previousState: ViewState) {
        when (action) {
            is Load, is Retry -> loadForm()
            is UpdateSubmitState -> updateSubmitState()
            is PrefillForm -> prefillForm(action)
            is Submit -> sendMessage(action)
            is CustomFieldChanged -> updateCustomField(action.field, action.value)
            is EmailChanged -> updateEmail(action.email)
            is MessageChanged -> updateMessage(action.message)
            is NameChanged -> updateName(action.name)
            is SubjectChanged -> updateSubject(action.subject)
            is AttachmentSelected -> handleSelectedAttachment(action.uri)
            is RemoveAttachment -> removeAttachment(action.name)
            is UpdateAttachmentsState -> updateAttachmentsState()
            is Close -> queueEvent(CloseBeacon)
            is SetLoginAction -> saveEmail(action.email)
            else -> postStateLater(Idle)
        }
    }

    /**
     * The value is stored before validation, so an invalid entry is still kept.
     * form.state.customFields lists the fields that are in error, matched by id. Valid and listed:
     * the field is removed. Valid and not listed: state is null and form.state is reused. Invalid
     * and listed: unchanged. Invalid and not listed: the field is appended. For example, clearing
     * required field A adds A; typing "x" into it removes A again.
     */
    private fun updateCustomField(field: CustomField, value: CustomFieldValue) {
        storeCustomField(field, value)

        val customFieldInForm = form.state.customFields.find { it.id == field.id }

        val error = !isCustomFieldValid(field, value)

        // The form state keeps the list of custom fields that are currently in error
        val state = when (error) {
            false -> customFieldInForm?.let {
                val newList = form.state.customFields.toMutableList().apply { remove(it) }
                form.state.copy(customFields = newList)
            }
            true -> customFieldInForm?.let { form.state }
                ?: run {
                    val newList = form.state.customFields.toMutableList().apply { add(field) }
                    form.state.copy(customFields = newList)
                }
        }

        val newState = state ?: form.state
        updateForm(newState.isValid, newState)
    }

    /**
     * An optional field always passes. A required field passes only if its value is not
     * emptyCustomFieldValue and its value string is non-empty. For example, a required field
     * holding "" fails.
     */
    private fun isCustomFieldValid(field: CustomField, value: CustomFieldValue): Boolean {
        val isFilled = value != emptyCustomFieldValue && value.value.isNotEmpty()
        val isOptional = field.required.not()
        return isFilled || isOptional
    }

    /**
     * Values are keyed by field id, so a new value overwrites the old one. The map is changed in
     * place and nothing is posted here.
     */
    private fun storeCustomField(field: CustomField, value: CustomFieldValue) {
        form.customFieldValues[field.id] = value.value
    }

    private fun updateEmail(email: String) {
        // An identified user is never flagged, whatever email is typed.
        val isEmailInvalid = datastore.isIdentified().not() && !EmailValidator.isValid(email)
        val state = form.state.copy(emailInvalid = isEmailInvalid)
        updateForm(state.isValid, state)
    }

    private fun updateMessage(message: String) {
        // A message of only whitespace counts as an error, the same as an empty one.
        val state = form.state.copy(messageError = message.isBlank())
        updateForm(state.isValid, state)
    }

    private fun updateName(name: String) {
        // A name error is only possible when the name field is shown. A hidden name field never
        // blocks submit.
        val state = form.state.copy(nameError = (form.config.showName && name.isBlank()))
        updateForm(state.isValid, state)
    }

    /**
     * The event depends only on form.config, not on what has been typed.
     */
    private fun updateSubmitState() {
        val event = when (isThreeFieldForm()) {
            true -> ThreeFieldForm
            false -> TwoFieldForm
        }
        queueEvent(event)
    }

    /**
     * The form counts as three-field when it shows both the name and the subject field beside the
     * email.
     */
    private fun isThreeFieldForm() = form.config.showName && form.config.showSubject

    private fun updateSubject(subject: String) {
        // Same rule as the name field: a hidden subject never raises an error.
        val state = form.state.copy(subjectError = (form.config.showSubject && subject.isBlank()))
        updateForm(state.isValid, state)
    }

    private fun updateAttachmentsState() {
        // Reads the setting from datastore each time, so the event follows its current value.
        val event = if (datastore.isAttachmentsEnabled()) AttachmentsEnabled else AttachmentsDisabled
        queueEvent(event)
    }

    /**
     * Once form is loaded, Load and Retry just repost the cached form and do not fetch again.
     * Otherwise Loading is posted first, the use case runs on ioContext, and the result is stored
     * in form before it is posted.
     */
    private fun loadForm() {
        if (::form.isInitialized) {
            postStateLater(form)
        } else {
            scope.launch(uiContext) {
                try {
                    postStateLater(Loading)
                    form = withContext(ioContext) { loadMessageFormUseCase.load() }
                    postStateLater(form)
                } catch (exception: Throwable) {
                    postStateLater(SendMessageState.Error(exception))
                }
            }
        }
    }

    private fun handleSelectedAttachment(uri: Uri) {
        // Attaching runs on the IO context and the form is updated on the UI context. Only
        // AttachmentUploadException is turned into an event; any other failure reaches
        // exceptionHandler.
        scope.launch(ioContext) {
            try {
                val attachment = attachmentHelper.attach(uri)
                withContext(uiContext) { putAttachment(attachment) }
            } catch (attachmentError: AttachmentUploadException) {
                queueEvent(SendMessageEvent.Error(attachmentError))
            }
        }
    }

    /**
     * Attachments are keyed by name, so a second file with the same name replaces the first. The
     * map is copied, so the form posted earlier keeps its own map.
     */
    private fun putAttachment(attachment: FormAttachment) {
        val mutableMap = form.attachments.toMutableMap()
        mutableMap[attachment.name] = attachment
        form = form.copy(attachments = mutableMap)
        postStateLater(form)
    }

    /**
     * Used for send results that report field errors. Submit is enabled only when the returned
     * state is valid.
     */
    private fun applyFormState(state: FormState) {
        form = form.copy(
            state = state,
            submitEnabled = state.isValid
        )
        postStateLater(form)
    }

    /**
     * Once the message is sent, prefill data is ignored. Otherwise it is only saved to datastore;
     * the current form is not changed and no state is posted.
     */
    private fun prefillForm(action: PrefillForm) {
        if (currentState() !is MessageSent) {
            action.data.let {
                datastore.setPreFilledForm(
                    PreFilledForm(
                        it.email, it.name, it.subject, it.message, it.customFields, it.attachments
                    )
                )
            }
        }
    }

    /**
     * Sends the Submit action with a snapshot of the current attachments. There is no try block,
     * so a failure reaches exceptionHandler and is posted as ErrorState.
     */
    private fun sendMessage(action: Submit) {
        scope.launch(uiContext) {
            postStateLater(Loading)
            val result = withContext(ioContext) {
                sendMessageUseCase.send(action, form.attachments.values.toList())
            }

            // A FormStateUpdate result is merged into form so its field errors show. Any other
            // result, such as MessageSent, is posted unchanged.
            when (result) {
                is FormStateUpdate -> applyFormState(result.state)
                else -> postStateLater(result)
            }

        }
    }

    /**
     * If no attachment has this name, the map stays the same, but a copy of the form is still
     * posted.
     */
    private fun removeAttachment(name: String) {
        val mutableMap = form.attachments.toMutableMap()
        mutableMap.remove(name)
        form = form.copy(attachments = mutableMap)
        postStateLater(form)
    }

    /**
     * Every caller passes state.isValid, so submitEnabled always matches the validity of the state
     * it is stored with.
     */
    private fun updateForm(isValid: Boolean, state: FormState) {
        form = form.copy(state = state, submitEnabled = isValid)
        postStateLater(form)
    }

    /**
     * An email that EmailValidator rejects is dropped without any state or event.
     */
    private fun saveEmail(email: String?) {
        email.takeIf { EmailValidator.isValid(it) }?.also {
            datastore.saveEmail(it)
        }
    }
}
