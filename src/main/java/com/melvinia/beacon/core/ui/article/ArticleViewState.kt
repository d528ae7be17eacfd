/*
 * An article screen's state: whether it is loading, plus its items, empty by default.
 */
package com.melvinia.beacon.core.ui.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem

internal data class ArticleViewState(
    val isLoading: Boolean,
    val items: List<ArticleItem> = emptyList()
) : ViewState()
