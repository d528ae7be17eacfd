/*
 * Turns article screen actions into ArticleViewState updates, holding a stack of article items in
 * the state with the newest on top. Loading and rating run as coroutines that call the use cases
 * on ioContext and write state back on uiContext. Every list change passes through buildItems,
 * which keeps ArticleMemoryCache in step with the stack, and then through updateItems, which
 * writes only while the current state is an ArticleViewState. Going back pops the top item, and
 * emptying the stack sends a back navigation event to the home screen.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase.ArticleDetailsResult.ArticleDetailsFailure
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase.ArticleDetailsResult.ArticleDetailsSuccess
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase.ArticleDetailsResult.ArticleNotFound
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase.RateArticleParams
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase.RateArticleParams.MarkHelpful
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase.RateArticleParams.MarkNotHelpful
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase.RateArticleResult.RateArticleFailure
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleAnswerAction
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleAskAction
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleBackAction
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleLinkAction
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleLinkClickAction
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleRateHelpfulAction
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleRateNotHelpfulAction
import com.melvinia.beacon.core.ui.article.ArticleAction.ArticleReloadAction
import com.melvinia.beacon.core.ui.article.ArticleViewState
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem.ArticleDetailItem
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem.ArticleDetailItem.ArticleDetailChange
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem.ArticleErrorItem
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem.ArticleLinkItem
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem.ArticleNotFoundItem
import com.melvinia.beacon.internal.presentation.ui.home.HomeScreen
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * State is read and written on uiContext, which defaults to Main, while the use case calls run on
 * ioContext, which defaults to IO.
 */
internal class ArticleReducer(
  private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
  private val rateArticleUseCase: RateArticleUseCase,
  private val externalLinkHandler: ExternalLinkHandler,
  beaconDataStore: BeaconDataStore,
  private val articleMemoryCache: ArticleMemoryCache = ArticleMemoryCache(),
  private val uiContext: CoroutineContext = Dispatchers.Main,
  private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {
  private val exceptionHandler = ArticleExceptionHandler(this)
  /**
   * Coroutines are launched on GlobalScope, so nothing here cancels them with the reducer.
   * Uncaught exceptions from them reach exceptionHandler.
   */
  private val scope = GlobalScope + exceptionHandler

  init {
    // The screen starts loading when either the session or the user is missing, and it is idle
    // only when both exist.
    val isLoading = !beaconDataStore.hasSession() || !beaconDataStore.hasUser()
    postStateLater(ArticleViewState(isLoading))
  }

  override fun reduce(
    action: ViewAction,
    previousState: ViewState
  ) {
    // Answer and Ask only send navigation events and leave the state alone. Any action not listed
    // resets the state to Idle.
    when (action) {
      is ArticleLinkAction -> {
        loadArticle(action.articleId)
      }
      is ArticleLinkClickAction -> {
        handleLinkClick(action.linkId, action.links)
      }
      is ArticleReloadAction -> {
        reloadCurrent()
      }
      is ArticleBackAction -> {
        navigateBack()
      }
      is ArticleRateHelpfulAction -> {
        markHelpful(action.articleId)
      }
      is ArticleRateNotHelpfulAction -> {
        markNotHelpful(action.articleId)
      }
      is ArticleAnswerAction -> {
        sendEvent(HomeNavigation.OpenScreen(HomeScreen.ANSWER))
      }
      is ArticleAskAction -> {
        sendEvent(HomeNavigation.OpenScreen(HomeScreen.ASK))
      }
      else -> setState(ViewState.Idle)
    }
  }

  private fun markHelpful(articleId: String) = sendRating(MarkHelpful(articleId))

  private fun markNotHelpful(articleId: String) = sendRating(MarkNotHelpful(articleId))

  private fun reloadCurrent() {
    // With an empty stack this does nothing. A reload always skips the cache because forceRefresh
    // is true.
    lastItem()?.articleId?.let {
      loadArticle(it, forceRefresh = true)
    }
  }

  /**
   * When the new item's ID matches the top item, it replaces that item in place. Otherwise it is
   * pushed, even if the ID appears lower in the stack. For example, with [A, B], a new B gives [A,
   * B'], while a new A gives [A, B, A].
   */
  private fun buildItems(
    items: List<ArticleItem>,
    newItem: ArticleItem,
    forceRefresh: Boolean = false
  ): List<ArticleItem> {
    val articleId = newItem.articleId

    // A forced refresh drops the article from the cache instead of storing the new item.
    if (forceRefresh) {
      articleMemoryCache.remove(articleId)
    } else {
      articleMemoryCache.put(newItem)
    }

    val newItems = items.toMutableList()

    // If it's the same ID, then replace the item at the same position
    if (articleId == newItems.lastOrNull()?.articleId) {
      newItems[newItems.lastIndex] = newItem
    } else {
      newItems.add(newItem)
    }

    return when {
      // The rebuild keeps only items the cache still returns, in stack order. Items missing from
      // the cache are dropped by mapNotNull.
      !forceRefresh &&
          newItem is ArticleDetailItem &&
        !articleMemoryCache.contains(articleId) -> {
        // The new detail item did not stay in the cache, so the list is
        // rebuilt from the items that are still cached.
        newItems.mapNotNull {
          articleMemoryCache.get(it.articleId)
        }
      }
      else -> newItems
    }
  }

  /**
   * The popped item's article is evicted from the cache. onIsEmpty runs whenever the result is
   * empty, including when the input list was already empty.
   */
  private fun removeLastItem(
    list: List<ArticleItem>,
    onIsEmpty: () -> Unit
  ): List<ArticleItem> {
    val modifiedList = list.toMutableList()

    if (modifiedList.isNotEmpty()) {
      val lastItem = modifiedList.removeAt(modifiedList.lastIndex)
      articleMemoryCache.evict(lastItem.articleId)
    }

    if (modifiedList.isEmpty()) {
      onIsEmpty()
    }

    return modifiedList
  }

  private fun navigateBack() {
    val newList = removeLastItem(currentItems()) {
      sendEvent(HomeNavigation.Back)
    }

    // The emptied list is still written, so the state shows no items when the back event is sent.
    updateItems(newList)
  }

  private fun currentArticleState(): ArticleViewState? =
      currentState() as? ArticleViewState

  private fun currentItems(): List<ArticleItem> =
      currentArticleState()?.items ?: emptyList()

  private fun lastItem(): ArticleItem? =
      currentItems().lastOrNull()

  private fun currentDetailItem(): ArticleDetailItem? =
      lastItem() as? ArticleDetailItem

  // region article interactions
  private fun handleLinkClick(linkId: String, articleLinks: Map<String, String>?) {
    // The map gives a target article ID for each link ID. If the map is null or has no entry, the
    // link ID is opened externally.
    val destinationLink = articleLinks?.get(linkId)

    if (destinationLink != null) {
      loadArticle(destinationLink)
    } else {
      externalLinkHandler.open(linkId)
    }
  }

  private fun loadArticle(
    articleId: String,
    forceRefresh: Boolean = false,
    loadingIndicators: Boolean = true
  ) {
    scope.launch(uiContext) {
      // A cached detail is shown straight away without a request. It is passed with forceRefresh =
      // true, so buildItems removes it from the cache and skips the rebuild.
      val cachedItem = if (forceRefresh) {
        null
      } else {
        articleMemoryCache.getDetail(articleId)
      }

      if (cachedItem != null) {
        updateItems(buildItems(currentItems(), cachedItem.copy(), forceRefresh = true))
      } else {
        // The placeholder ArticleLinkItem shares the article ID, so the fetched item later
        // replaces it in place rather than stacking above it.
        if (loadingIndicators) {
          updateItems(buildItems(currentItems(), ArticleLinkItem(articleId)))
        }

        // The list is read and rebuilt on the UI context after the request finishes, not from the
        // earlier snapshot, so changes made while the request ran are kept.
        val item = withContext(ioContext) {
          // Each of the three results becomes an item type. An exception thrown by execute ends
          // the coroutine and goes to exceptionHandler.
          when (val result = getArticleDetailsUseCase.execute(articleId)) {
            is ArticleDetailsSuccess -> {
              ArticleDetailItem(result.article)
            }
            is ArticleNotFound -> {
              ArticleNotFoundItem(articleId)
            }
            is ArticleDetailsFailure -> {
              ArticleErrorItem(articleId)
            }
          }
        }

        updateItems(buildItems(currentItems(), item))
      }
    }
  }
  // endregion

  private fun updateItems(items: List<ArticleItem>) {
    // When the current state is Idle, an ErrorState or anything else that is not an
    // ArticleViewState, the new list is discarded.
    val currentState = currentArticleState()
    if (currentState != null) {
      setState(currentState.copy(items = items))
    }
  }

  private fun sendRating(params: RateArticleParams) {
    // The rating runs in two steps. It first marks the top detail as rating, then sets the final
    // flags once the request returns.
    scope.launch(uiContext) {
      val articleId = params.articleId
      val change = ArticleDetailChange(
          isRating = true
      )
      updateDetailChange(change)

      val result = withContext(ioContext) { rateArticleUseCase.execute(params) }

      // Any result other than RateArticleFailure counts as rated. isNotHelpful depends only on
      // which params type was sent.
      val isRated = result !is RateArticleFailure
      val finalChange = ArticleDetailChange(
          isRating = false,
          isRated = isRated,
          isNotHelpful = params is MarkNotHelpful
      )
      updateDetailChange(finalChange)

      if (result is RateArticleFailure) {
        // Rating failed, so the article is loaded again.
        loadArticle(articleId, loadingIndicators = false, forceRefresh = true)
      }
    }
  }

  private fun updateDetailChange(change: ArticleDetailChange) {
    // Nothing happens unless the top item is an ArticleDetailItem. Its copy has the same ID, so it
    // replaces the top item and is stored in the cache through buildItems.
    val detailItem = currentDetailItem()
    detailItem?.apply {
      updateItems(buildItems(currentItems(), copy(change = change)))
    }
  }

  private class ArticleExceptionHandler(private val reducer: ArticleReducer)
    : AbstractCoroutineContextElement(CoroutineExceptionHandler),
      CoroutineExceptionHandler {

    /**
     * The error state is posted instead of set. Once it is the current state, updateItems writes
     * nothing until an ArticleViewState is current again.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
      reducer.postStateLater(ViewState.ErrorState(exception))
    }
  }
}
