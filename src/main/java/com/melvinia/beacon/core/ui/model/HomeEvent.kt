package com.melvinia.beacon.core.ui.model

import com.melvinia.beacon.internal.presentation.ui.home.Article

sealed class HomeEvent {
    object BeaconShown : HomeEvent()
    object Default : HomeEvent()

    /** A search for the query is under way. */
    data class SearchResults(val query: String) : HomeEvent()

    /** A further page is under way. */
    object SearchResultsLimit : HomeEvent()

    /** The search for the query failed. */
    data class SearchQuery(val query: String) : HomeEvent()

    /** A further page failed. */
    object SearchLimit : HomeEvent()

    /**
     * page is 1 for the first page; hasMore says another page can be asked for.
     */
    data class SearchArticles(
        val query: String,
        val page: Int,
        val articles: List<Article>,
        val hasMore: Boolean
    ) : HomeEvent()

    /**
     * SearchArticlesUseCase sends this for an empty first page, not for later ones.
     */
    data class NoResults(val query: String) : HomeEvent()
}
