/*
 * Inputs the home screen's legacy reducer accepts; each is a HomeAction, and so a ViewAction, the
 * type BeaconStateReducer.reduce takes.
 */
package com.melvinia.beacon.core.ui.state

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.ui.home.Article

sealed class HomeAction : ViewAction {
    data class LoadBeacon(val beaconId: String) : HomeAction()
    data class OpenBeaconToSearch(val beaconId: String, val query: String) : HomeAction()
    data class OpenExternalLink(val url: String) : HomeAction()
    data class SearchInput(val query: String) : HomeAction()
    /**
     * A null article is allowed here, unlike HomeViewEvent.OpenArticle, which requires one.
     */
    data class ArticleSelected(val article: Article?) : HomeAction()
    /**
     * Search sends page 1 unless a page is given.
     */
    data class Search(val query: String, val page: Int = 1) : HomeAction()
    object Reset : HomeAction()
}
