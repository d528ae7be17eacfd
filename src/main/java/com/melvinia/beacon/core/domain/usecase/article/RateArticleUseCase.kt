/*
 * Sends a helpful or not-helpful rating for an article and reports whether the server took it.
 */
package com.melvinia.beacon.core.domain.usecase.article

import com.melvinia.beacon.internal.data.remote.ArticleRatingApi
import com.melvinia.beacon.internal.data.remote.BeaconApi
import retrofit2.HttpException

internal class RateArticleUseCase(private val api: BeaconApi) {

    /**
     * The subclass picks the vote. Both kinds carry only the article id.
     */
    sealed class RateArticleParams(val articleId: String) {
        class MarkHelpful(articleId: String) : RateArticleParams(articleId)
        class MarkNotHelpful(articleId: String) : RateArticleParams(articleId)
    }

    sealed class RateArticleResult {
        object RateArticleSuccess : RateArticleResult()
        data class RateArticleFailure(val exception: Exception) : RateArticleResult()
    }

    suspend fun execute(params: RateArticleParams): RateArticleResult = try {
        // helpful is true only for MarkHelpful, so MarkNotHelpful sends false.
        val response = api.rateArticle(params.articleId, ArticleRatingApi(helpful = params is RateArticleParams.MarkHelpful))
        // Any non-2xx status, such as 400, becomes a Failure wrapping HttpException. Thrown
        // exceptions are returned too.
        if (response.isSuccessful) {
            RateArticleResult.RateArticleSuccess
        } else {
            RateArticleResult.RateArticleFailure(HttpException(response))
        }
    } catch (exception: Exception) {
        RateArticleResult.RateArticleFailure(exception)
    }
}
