package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.melvinia.beacon.core.domain.usecase.message.LoadMessageFormUseCase
import com.melvinia.beacon.core.domain.usecase.message.SendMessageUseCase
import com.melvinia.beacon.core.presentation.action.login.SetLoginAction
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.data.remote.ConfigApi
import com.melvinia.beacon.internal.data.remote.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageEvent
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyEvent
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyState
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.shared.domain.usecase.reply.SendReplyUseCase
import com.melvinia.beacon.shared.presentation.actions.ComposeAction
import com.melvinia.beacon.shared.storage.drafts.DraftsProvider
import com.melvinia.beacon.stubs.BeaconApiStandIn
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageReducersTest : ReducerTestSupport() {
    /** Serves files of the cache directory as a picker's content URIs do. */
    class PickedFiles : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            file(uri).takeIf { it.exists() }?.let {
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) }
            }
        /**
         * Opens the file read-only whatever mode is asked for; a missing file makes
         * ParcelFileDescriptor.open throw FileNotFoundException.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The provider only serves reads: the type is unknown, and insert, delete and update
         * change nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * The single custom field of the default config; it is required, so an empty value keeps it
     * listed among the fields in error.
     */
    private val order = CustomField("order", "Order number", required = true)
    /**
     * One helper shared by each reducer and its use cases, so they all read picks and upload
     * through the same API client.
     */
    private val helper = AttachmentHelper(context, api)

    init {
        // Registers the provider under the authority that picked() builds URIs with.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        standIn.config = ConfigApi(contactForm = ContactFormConfigApi(true, true, true, listOf(order)))
    }

    /**
     * Writes the text (the name itself by default, so a.txt holds "a.txt") before the URI is used,
     * so the provider can find the file.
     */
    private fun picked(name: String, text: String = name): Uri =
        Uri.parse("content://picked/$name").also { File(context.cacheDir, name).writeText(text) }

    /**
     * Returns the reducer already observed, so its states and events collect in the shared lists.
     */
    private fun sendMessage() = SendMessageReducer(
        dataStore, LoadMessageFormUseCase(api, dataStore, helper), SendMessageUseCase(api, dataStore, helper), helper
    ).observed()

    /**
     * Load completes asynchronously, so this polls until the form state appears before casting.
     */
    private fun SendMessageReducer.form(): SendMessageState.Form {
        awaitUntil { currentState() is SendMessageState.Form }
        return currentState() as SendMessageState.Form
    }

    /**
     * Compares only the latest event, so an awaited event that is followed by another one times
     * out.
     */
    private fun awaitEvent(event: ViewEvent) = awaitUntil { events.lastOrNull() == event }

    @Test
    fun loadsTheFormAndChecksEachField() {
        val reducer = sendMessage()
        reducer.dispatch(SendMessageAction.Load)
        assertEquals(order, reducer.form().config.customFields[0])
        // Both actions emit events; the test expects AttachmentsEnabled first and ThreeFieldForm
        // last under the default config.
        reducer.dispatch(SendMessageAction.UpdateAttachmentsState, SendMessageAction.UpdateSubmitState)
        awaitEvent(SendMessageEvent.ThreeFieldForm)
        assertEquals(SendMessageEvent.AttachmentsEnabled, events[0])

        // "ann@" is expected to be flagged as an invalid email, and a message of one space to
        // raise a message error.
        reducer.dispatch(SendMessageAction.EmailChanged("ann@"), SendMessageAction.MessageChanged(" "))
        awaitUntil { reducer.form().state.run { emailInvalid && messageError } }
        // Under this config an empty name is expected to raise a name error.
        reducer.dispatch(SendMessageAction.EmailChanged("ann@example.com"), SendMessageAction.NameChanged(""))
        awaitUntil { reducer.form().state.run { !emailInvalid && nameError } }
        reducer.dispatch(SendMessageAction.NameChanged("Ann"), SendMessageAction.MessageChanged("Hi"))
        // An empty value leaves the required field in the state's error list and keeps submit
        // disabled.
        reducer.dispatch(SendMessageAction.CustomFieldChanged(order, emptyCustomFieldValue))
        awaitUntil { reducer.form().state.customFields == listOf(order) }
        assertFalse(reducer.form().submitEnabled)
        // The value A-7 clears the error, enables submit and is stored in customFieldValues under
        // the field's key "order".
        reducer.dispatch(SendMessageAction.CustomFieldChanged(order, CustomFieldValue("", "A-7")))
        awaitUntil { reducer.form().state.customFields.isEmpty() }
        assertTrue(reducer.form().submitEnabled)
        assertEquals("A-7", reducer.form().customFieldValues["order"])

        // awaitEvent looks only at the last event, so CloseBeacon must come after anything Retry
        // emits.
        reducer.dispatch(SendMessageAction.Close, SendMessageAction.Retry)
        awaitEvent(ViewEvent.CloseBeacon)
        // Checked without waiting, so SetLoginAction is expected to write to the data store
        // synchronously; the later, valid address is the one kept.
        reducer.dispatch(SetLoginAction("not an email"), SetLoginAction("ann@example.com"))
        assertEquals("ann@example.com", dataStore.email())
    }

    @Test
    fun addsRemovesAndRefusesAttachments() {
        // Named arguments give a form with a name field and attachments but no custom fields, for
        // which the test expects TwoFieldForm.
        standIn.config = ConfigApi(contactForm = ContactFormConfigApi(showName = true, attachmentsEnabled = true))
        val reducer = sendMessage()
        reducer.dispatch(SendMessageAction.Load)
        reducer.form()
        // Each pick waits for the count to grow before the next, and the attachments map is keyed
        // by file name, as the later removal of "b.txt" shows.
        listOf("a.txt", "b.txt", "c.txt").forEachIndexed { i, name ->
            reducer.dispatch(SendMessageAction.AttachmentSelected(picked(name)))
            awaitUntil { reducer.form().attachments.size == i + 1 }
        }
        reducer.dispatch(SendMessageAction.UpdateSubmitState)
        awaitEvent(SendMessageEvent.TwoFieldForm)
        reducer.dispatch(SendMessageAction.RemoveAttachment("b.txt"))
        awaitUntil { reducer.form().attachments.keys == setOf("a.txt", "c.txt") }

        // Makes an 11 MiB (11 × 1024 × 1024 = 11,534,336 bytes) file without writing its content;
        // the test expects it to be refused with an Error event.
        RandomAccessFile(File(context.cacheDir, "big.bin"), "rw").use { it.setLength(11L * 1024 * 1024) }
        reducer.dispatch(SendMessageAction.AttachmentSelected(Uri.parse("content://picked/big.bin")))
        awaitUntil { events.lastOrNull() is SendMessageEvent.Error }
        // none.txt was never written, so query returns null; this second Error must carry an
        // AttachmentUploadException, and the two accepted files remain.
        reducer.dispatch(SendMessageAction.AttachmentSelected(Uri.parse("content://picked/none.txt")))
        awaitUntil { events.count { it is SendMessageEvent.Error } == 2 }
        assertTrue((events.last() as SendMessageEvent.Error).exception is AttachmentUploadException)
        assertEquals(2, reducer.form().attachments.size)
    }

    @Test
    fun submitsTheMessageWithItsPrefillAndAttachment() {
        val reducer = sendMessage()
        // The prefill gives an email, the custom field value and one picked URI whose file holds
        // "log".
        val prefill = PreFilledForm("ann@example.com", customFields = mapOf("order" to "A-7"), attachments = listOf(picked("log.txt", "log").toString()))
        // PrefillForm goes before Load, and the loaded form is expected to hold the prefill and
        // its attachment under the file name.
        reducer.dispatch(SendMessageAction.PrefillForm(prefill), SendMessageAction.Load)
        val form = reducer.form()
        assertEquals(prefill, form.preFilledForm)
        assertEquals(setOf("log.txt"), form.attachments.keys)

        val submit = SendMessageAction.Submit("", "ann@example.com", "Refund", "Where is it?", form.customFieldValues)
        reducer.dispatch(submit)
        awaitUntil { reducer.form().state.nameError }
        assertTrue(standIn.posts.isEmpty())
        // copy keeps every other field; with a name, the file is expected to be uploaded and the
        // message posted.
        reducer.dispatch(submit.copy(name = "Ann"))
        awaitUntil { reducer.currentState() == SendMessageState.MessageSent }

        val key = standIn.attachments.keys.single()
        assertEquals("log", String(standIn.attachments.getValue(key)))
        // Compared as raw JSON text, so the field order and the attachment key must match exactly.
        assertEquals(
            BeaconApiStandIn.Post("messages", "{\"email\":\"ann@example.com\",\"name\":\"Ann\",\"subject\":\"Refund\"," +
                "\"text\":\"Where is it?\",\"customFields\":{\"order\":\"A-7\"},\"attachments\":[\"$key\"]}"),
            standIn.posts.single()
        )
        // After sending, a new prefill with only a name is expected to leave the first prefill
        // stored in the data store.
        reducer.dispatch(SendMessageAction.PrefillForm(PreFilledForm(name = "Bob")))
        assertEquals(prefill, dataStore.preFilledForm())
    }

    @Test
    fun repliesWithADraftAndUpToThreeAttachments() {
        standIn.conversations["c1"] = ConversationApi("c1", null, 0, emptyList(), ConversationThreadPreviewApi(null, null, ""))
        val drafts = DraftsProvider(context).apply { saveDraft("c1", "Earlier words") }
        val reducer = ComposeReplyReducer(SendReplyUseCase(api), dataStore, drafts, helper).observed()
        fun form(): ComposeReplyState.ReplyForm {
            awaitUntil { reducer.currentState() is ComposeReplyState.ReplyForm }
            return reducer.currentState() as ComposeReplyState.ReplyForm
        }

        reducer.dispatch(ComposeAction.LoadDraft("c1"))
        // LoadDraft is expected to give a form with the default contact config, empty text, no
        // attachments, sending allowed and the saved draft as draftText.
        assertEquals(ComposeReplyState.ReplyForm(ContactFormConfigApi(), "", emptyMap(), true, "Earlier words"), form())
        reducer.dispatch(ComposeAction.UpdateBody("Thanks"))
        // Once the body changes, the form is expected to keep the send button enabled and clear
        // draftText.
        awaitUntil { form().run { canSend && draftText.isEmpty() } }
        // SendOrQueue is expected to save "Thanks" as the draft, and a blank reply to give
        // EmptyReply; the list must be exactly these two events.
        reducer.dispatch(ComposeAction.SendOrQueue("c1", "Thanks"))
        reducer.dispatch(ComposeAction.SendReply("c1", "  ", emptyList()))
        awaitUntil { events == listOf(ComposeReplyEvent.DraftSaved(true), ComposeReplyEvent.EmptyReply) }
        assertEquals("Thanks", drafts.getDraft("c1"))

        listOf("a", "b", "c").forEachIndexed { i, name ->
            reducer.dispatch(ComposeAction.AttachmentSelected(picked("$name.png")))
            awaitUntil { form().attachments.size == i + 1 }
        }
        // After three picks, UpdateSendButton and a pick of a missing file must bring the list to
        // four events: AttachmentLimitReached, then a ReplyError.
        reducer.dispatch(ComposeAction.UpdateSendButton)
        reducer.dispatch(ComposeAction.AttachmentSelected(Uri.parse("content://picked/none.png")))
        awaitUntil { events.size == 4 }
        assertEquals(ComposeReplyEvent.AttachmentLimitReached, events[2])
        assertTrue(events[3] is ComposeReplyEvent.ReplyError)

        val attachments = form().attachments.values.toList()
        // The expected body lists the upload keys of the form's attachments in the form's order;
        // single() also shows that saving the draft and the blank reply posted nothing.
        reducer.dispatch(ComposeAction.SendReply("c1", "Thanks", attachments))
        awaitUntil { reducer.currentState() == ComposeReplyState.ReplySent }
        val keys = attachments.joinToString(",") { "\"${it.key}\"" }
        assertEquals(BeaconApiStandIn.Post("conversations/c1/replies", "{\"text\":\"Thanks\",\"attachments\":[$keys]}"), standIn.posts.single())
    }
}
