package com.melvinia.beacon.core.ui.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class ArticleAction : ViewAction {
    /**
     * Opens an article by its id, unlike ArticleLinkClickAction, which starts from a link id.
     */
    data class ArticleLinkAction(val articleId: String) : ArticleAction()

    /**
     * links maps the link ids of the article on screen to the articles they open.
     */
    data class ArticleLinkClickAction(val linkId: String, val links: Map<String, String>?) : ArticleAction()
    /**
     * The objects carry no data, so every send of one is equal.
     */
    object ArticleReloadAction : ArticleAction()
    object ArticleBackAction : ArticleAction()
    data class ArticleRateHelpfulAction(val articleId: String) : ArticleAction()
    data class ArticleRateNotHelpfulAction(val articleId: String) : ArticleAction()
    object ArticleAnswerAction : ArticleAction()
    object ArticleAskAction : ArticleAction()
}
