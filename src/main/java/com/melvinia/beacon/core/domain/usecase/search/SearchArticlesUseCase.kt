/*
 * Searches articles and turns the results into a home event.
 */
package com.melvinia.beacon.core.domain.usecase.search

import com.melvinia.beacon.core.ui.mapper.ViewMappers.ArticleMapper
import com.melvinia.beacon.core.ui.model.HomeEvent
import com.melvinia.beacon.internal.data.remote.BeaconApi

/**
 * Throws when the search cannot be made.
 */
internal class SearchArticlesUseCase(private val api: BeaconApi) {

    suspend fun search(query: String, page: Int = 1): HomeEvent {
        val results = api.searchArticles(query, page)
        val articles = ArticleMapper.toItems(results.items)
        // Counts after mapping, so a first page whose items all lack an id or title also gives
        // NoResults. An empty later page gives SearchArticles with no articles.
        return if (articles.isEmpty() && page == 1) {
            HomeEvent.NoResults(query)
        } else {
            HomeEvent.SearchArticles(query, page, articles, results.hasMore)
        }
    }
}
