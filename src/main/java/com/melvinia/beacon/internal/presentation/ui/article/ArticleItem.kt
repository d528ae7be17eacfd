/*
 * The article screen's entry types, sealed so that a when over them covers loaded, loading, error
 * and not-found entries. Each exposes the articleId that ArticleMemoryCache keys it under.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.data.remote.ArticleDetailsApi

/**
 * One entry of the article screen's back stack.
 */
internal sealed class ArticleItem {
    abstract val articleId: String

    data class ArticleDetailItem(
        val article: ArticleDetailsApi,
        val change: ArticleDetailChange = ArticleDetailChange()
    ) : ArticleItem() {
        /**
         * Derived from the article, so a detail item's key can't drift from its content.
         */
        override val articleId: String
            get() = article.id

        /**
         * All three flags default to false.
         */
        data class ArticleDetailChange(
            val isRating: Boolean = false,
            val isRated: Boolean = false,
            val isNotHelpful: Boolean = false
        )
    }

    /**
     * Shown while the article is being fetched.
     */
    data class ArticleLinkItem(override val articleId: String) : ArticleItem()

    data class ArticleErrorItem(override val articleId: String) : ArticleItem()

    data class ArticleNotFoundItem(override val articleId: String) : ArticleItem()
}
