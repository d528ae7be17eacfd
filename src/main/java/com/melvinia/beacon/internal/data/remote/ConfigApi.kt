package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.SerializableSuggestedArticle

/**
 * The SDK's settings for this app.
 */
data class ConfigApi(val chatEnabled: Boolean = false)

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

data class ConversationsPageApi(
    val items: List<ConversationPreviewApi>,
    val hasMore: Boolean
)
