/*
 * One-off legacy home events: closing, a search query, or opening an Article, which cannot be null
 * here.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent

sealed class HomeViewEvent : ViewEvent() {
    object Close : HomeViewEvent()
    data class SearchInput(val query: String) : HomeViewEvent()
    data class OpenArticle(val article: Article) : HomeViewEvent()
}
