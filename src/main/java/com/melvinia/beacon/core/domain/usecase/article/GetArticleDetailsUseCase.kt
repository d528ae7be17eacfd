/*
 * Fetches one article and sorts the response into found, not found or failed.
 */
package com.melvinia.beacon.core.domain.usecase.article

import com.melvinia.beacon.internal.data.remote.ArticleDetailsApi
import com.melvinia.beacon.internal.data.remote.BeaconApi
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import retrofit2.HttpException

internal class GetArticleDetailsUseCase(private val api: BeaconApi) {

    sealed class ArticleDetailsResult {
        data class ArticleDetailsSuccess(val article: ArticleDetailsApi) : ArticleDetailsResult()
        object ArticleNotFound : ArticleDetailsResult()
        data class ArticleDetailsFailure(val exception: Exception) : ArticleDetailsResult()
    }

    suspend fun execute(articleId: String): ArticleDetailsResult = try {
        val response = api.article(articleId)
        val article = response.body()
        // The 404 check comes first, so a 404 is ArticleNotFound even when a body parsed. For
        // example, a 500 with no body becomes a Failure wrapping HttpException.
        when {
            response.code() == HTTP_NOT_FOUND -> ArticleDetailsResult.ArticleNotFound
            article != null -> ArticleDetailsResult.ArticleDetailsSuccess(article)
            else -> ArticleDetailsResult.ArticleDetailsFailure(HttpException(response))
        }
    } catch (exception: Exception) {
        // Exceptions thrown by the call itself, such as network or parse errors, are returned, not
        // thrown.
        ArticleDetailsResult.ArticleDetailsFailure(exception)
    }
}
