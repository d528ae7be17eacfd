/*
 * Data classes Moshi fills from the API's JSON. Those with defaults survive missing fields; for
 * example, a config reply lacking contactForm gets a ContactFormConfigApi with everything off.
 * SearchResultsApi and ConversationsPageApi have no defaults, so both items and hasMore must be
 * present.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.SerializableSuggestedArticle

/**
 * The SDK's settings for this app.
 */
data class ConfigApi(
    val chatEnabled: Boolean = false,
    val contactForm: ContactFormConfigApi = ContactFormConfigApi()
)

/**
 * Kept as config by both SendMessageState.Form and ComposeReplyState.ReplyForm.
 */
data class ContactFormConfigApi(
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val attachmentsEnabled: Boolean = false,
    val customFields: List<CustomField> = emptyList()
)

/**
 * One beacon's home screen.
 */
data class BeaconHomeApi(
    val title: String? = null,
    val message: String? = null,
    val focusMode: FocusMode = FocusMode.NEUTRAL,
    val showSearch: Boolean = false,
    val showChat: Boolean = false,
    val suggestedArticles: List<SerializableSuggestedArticle> = emptyList()
)

data class SearchResultsApi(
    val items: List<SerializableSuggestedArticle>,
    val hasMore: Boolean
)

/**
 * hasMore goes with the offset paging of BeaconApi.conversations.
 */
data class ConversationsPageApi(
    val items: List<ConversationPreviewApi>,
    val hasMore: Boolean
)

/**
 * A message from the contact form; attachments holds upload keys, customFields values by field id.
 */
data class MessageApi(
    val email: String,
    val name: String,
    val subject: String,
    val text: String,
    val customFields: Map<String, String>,
    val attachments: List<String>
)

data class ReplyApi(val text: String, val attachments: List<String>)

/**
 * The key an upload returns, which AttachmentHelper puts into the Attachment it builds.
 */
data class AttachmentKeyApi(val key: String)
