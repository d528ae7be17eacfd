/*
 * The three ways HomeInitUseCase sets up the home screen. Fallback is used when there is neither
 * search nor suggested articles. Complete is used for NEUTRAL focus, and Partial for any other
 * focus.
 */
package com.melvinia.beacon.core.ui.model

import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.SerializableSuggestedArticle

sealed class HomeConfig {
    data class Complete(
        val showChat: Boolean,
        val showSearch: Boolean,
        val title: String?,
        val articles: List<SerializableSuggestedArticle>
    ) : HomeConfig()

    data class Partial(
        val showSearch: Boolean,
        val title: String?,
        val articles: List<SerializableSuggestedArticle>,
        val message: String?,
        val focus: FocusMode
    ) : HomeConfig()

    /**
     * Holds only the beacon's message. That message may be null.
     */
    data class Fallback(val message: String?) : HomeConfig()
}
