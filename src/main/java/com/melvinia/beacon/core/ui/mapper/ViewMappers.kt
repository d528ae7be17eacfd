package com.melvinia.beacon.core.ui.mapper

import com.melvinia.beacon.internal.presentation.ui.home.Article
import com.melvinia.beacon.model.SerializableSuggestedArticle

object ViewMappers {
    object ArticleMapper {
        /**
         * Articles without an id or a title can't be listed and are left out.
         */
        fun toItems(articles: List<SerializableSuggestedArticle>): List<Article> = articles.mapNotNull {
            // Checking both first keeps nulls out of an Article's id and title.
            if (it.id != null && it.title != null) Article(it.id, it.title, it.url) else null
        }
    }
}
