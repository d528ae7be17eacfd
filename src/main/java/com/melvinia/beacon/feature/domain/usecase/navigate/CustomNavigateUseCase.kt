/*
 * Answers whether a selected screen has anything to show before navigating there. The article
 * screen looks up the selector's first argument, the search screen runs the query, and every other
 * screen passes unchecked. Any Exception thrown along the way comes back folded into a
 * UseCaseResult instead of escaping.
 */
package com.melvinia.beacon.feature.domain.usecase.navigate

import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase.ArticleDetailsResult
import com.melvinia.beacon.core.domain.usecase.search.SearchArticlesUseCase
import com.melvinia.beacon.core.ui.model.HomeEvent
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.model.BeaconScreens
import java.io.IOException
import retrofit2.HttpException

/**
 * Checks that the screen a selector names can be opened: its article exists, its search finds
 * something. Network failures are Offline; other failures of the API are an Error, and anything
 * else that goes wrong a Failure.
 */
internal class CustomNavigateUseCase(
    private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
    private val searchArticlesUseCase: SearchArticlesUseCase
) {

    sealed class UseCaseResult {
        object Loading : UseCaseResult()
        object Empty : UseCaseResult()
        data class Error(val exception: Exception) : UseCaseResult()
        object Offline : UseCaseResult()
        object Success : UseCaseResult()
        data class Failure(val exception: Exception) : UseCaseResult()
    }

    suspend fun execute(selector: BeaconScreenSelector, query: String): UseCaseResult = try {
        when (selector.screen) {
            // An empty args list throws IndexOutOfBoundsException here, which ends as Failure. An
            // ArticleDetailsFailure is rethrown so its exception meets the same catches; for
            // example, an IOException inside becomes Offline.
            BeaconScreens.ARTICLE_SCREEN -> when (val result = getArticleDetailsUseCase.execute(selector.args[0])) {
                is ArticleDetailsResult.ArticleDetailsSuccess -> UseCaseResult.Success
                is ArticleDetailsResult.ArticleNotFound -> UseCaseResult.Empty
                is ArticleDetailsResult.ArticleDetailsFailure -> throw result.exception
            }
            // Only HomeEvent.NoResults counts as Empty, and any other search outcome is Success.
            // The query is read on this branch alone.
            BeaconScreens.SEARCH_SCREEN ->
                if (searchArticlesUseCase.search(query) is HomeEvent.NoResults) UseCaseResult.Empty else UseCaseResult.Success
            else -> UseCaseResult.Success
        }
    } catch (exception: IOException) {
        UseCaseResult.Offline
    } catch (exception: HttpException) {
        // HttpException is not an IOException, so these two catches don't overlap. Both must stay
        // above the Exception catch, which would otherwise take them.
        UseCaseResult.Error(exception)
    } catch (exception: Exception) {
        UseCaseResult.Failure(exception)
    }
}
