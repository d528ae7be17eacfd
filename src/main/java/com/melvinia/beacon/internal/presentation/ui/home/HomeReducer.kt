/*
 * Turns home-screen actions for a beacon into view states and one-off view events. Config loading
 * and article search run on an IO context, and results are pushed back on a UI context. Loading
 * paths store homeConfig through loadHomeConfig, and reduceHomeEvent then combines that config
 * with a HomeEvent to pick the HomeViewState. reduceHomeEvent reads homeConfig unchecked, so a
 * Search or Reset action relies on a beacon load having stored it first. Coroutines run in
 * GlobalScope under a handler that logs uncaught failures and posts an ErrorState.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.usecase.GetConfigUseCase
import com.melvinia.beacon.core.domain.usecase.HomeInitUseCase
import com.melvinia.beacon.core.domain.usecase.search.SearchArticlesUseCase
import com.melvinia.beacon.core.ui.model.HomeConfig
import com.melvinia.beacon.core.ui.model.HomeEvent
import com.melvinia.beacon.core.ui.state.HomeAction
import com.melvinia.beacon.core.ui.state.HomeViewState
import com.melvinia.beacon.core.ui.mapper.ViewMappers.ArticleMapper
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.FocusMode

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

import timber.log.Timber

internal class HomeReducer(
        private val homeInitUseCase: HomeInitUseCase,
        private val searchArticlesUseCase: SearchArticlesUseCase,
        private val externalLinkHandler: ExternalLinkHandler,
        private val chatState: ChatState,
        private val getConfigUseCase: GetConfigUseCase,
        private val uiContext: CoroutineContext = Dispatchers.Main,
        private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Assigned only in loadHomeConfig after a successful config fetch with chat disabled; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var homeConfig: HomeConfig

    /**
     * Sees only exceptions that escape a coroutine launched from scope; failures caught inside
     * loadHomeConfig or handleSearch never reach it.
     */
    private val exceptionHandler: CoroutineExceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(
            CoroutineExceptionHandler
    ) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            postStateLater(ViewState.ErrorState(exception))
        }

    }

    /**
     * Coroutines launched here are bound to no lifecycle, and every launch inherits
     * exceptionHandler.
     */
    private val scope = GlobalScope + exceptionHandler

    override fun reduce(action: ViewAction, previousState: ViewState) {
        when (action) {
            is HomeAction.LoadBeacon -> loadBeacon(action.beaconId)
            is HomeAction.OpenBeaconToSearch -> openBeaconToSearch(action.beaconId, action.query)
            is HomeAction.OpenExternalLink -> openExternalLink(action.url)
            is HomeAction.SearchInput -> emitSearchInput(action.query)
            is HomeAction.ArticleSelected -> handleArticleSelected(action.article)
            is HomeAction.Search -> handleSearch(action.query, action.page)
            is HomeAction.Reset -> emitDefaultEvent()
        }
    }

    /**
     * Page 1 (or lower) gives SearchResults(query), while page 2 or higher gives
     * SearchResultsLimit; the resulting state is shown before the search itself completes.
     */
    private fun emitSearchResult(query: String, page: Int) {
        val event = if (page > 1) {
            HomeEvent.SearchResultsLimit
        } else {
            HomeEvent.SearchResults(query)
        }

        reduceHomeEvent(event)
    }

    private fun emitDefaultEvent() {
        reduceHomeEvent(HomeEvent.Default)
    }

    /**
     * A Complete config ignores the event entirely, a Fallback config shows either its message or
     * the event, and a Partial config layers the message or event over a Loaded base state.
     */
    private fun reduceHomeEvent(event: HomeEvent) {
        val state: HomeViewState = when (val config = homeConfig) {
            is HomeConfig.Complete -> {
                // For example, showChat=false and showSearch=false gives Empty, while
                // showChat=true and showSearch=false gives Loaded with the search input hidden.
                if (!config.showChat && !config.showSearch) {
                    HomeViewState.Empty
                } else {
                    HomeViewState.Loaded(
                            showSearchInput = config.showSearch,
                            title = config.title,
                            articles = ArticleMapper.toItems(config.articles)
                    )
                }
            }
            is HomeConfig.Fallback -> {
                if (event == HomeEvent.BeaconShown || event == HomeEvent.Default) {
                    HomeViewState.Status.Config(config.message)
                } else {
                    HomeViewState.Status.Event(event)
                }
            }
            is HomeConfig.Partial -> {
                val baseState = HomeViewState
                        .Loaded(
                                showSearchInput = config.showSearch,
                                title = config.title,
                                articles = ArticleMapper.toItems(config.articles)
                        )
                when (event) {
                    // Only BeaconShown keeps the config's focus alongside the message; Default
                    // shows the same message but forces NEUTRAL focus.
                    HomeEvent.BeaconShown -> HomeViewState.Updating.WithConfig(
                            baseState,
                            HomeViewState.Status.Config(config.message),
                            config.focus
                    )
                    HomeEvent.Default -> HomeViewState.Updating.WithConfig(
                            baseState,
                            HomeViewState.Status.Config(config.message),
                            FocusMode.NEUTRAL
                    )
                    else -> HomeViewState.Updating.WithEvent(
                            baseState,
                            HomeViewState.Status.Event(event),
                            focusMode = config.focus
                    )
                }
            }
        }

        // setState is called directly, so each caller inside a coroutine first switches to
        // uiContext.
        setState(state)
    }

    // Returns true only when the home config was loaded and stored.
    private suspend fun loadHomeConfig(beaconId: String): Boolean {
        // A Failure result is rethrown into the catch below, so both failure kinds share one error
        // mapping. ConfigException becomes Unavailable and anything else becomes ErrorState, and
        // nothing propagates to the caller.
        try {
            when (val result = getConfigUseCase.execute()) {
                is GetConfigUseCase.ConfigResult.Success -> {
                    // With chat enabled the view is told to close and homeInitUseCase is not run,
                    // so callers skip rendering the home screen.
                    if (chatState.isEnabled()) {
                        withContext(uiContext) {
                            sendEvent(HomeViewEvent.Close)
                        }
                        return false
                    }
                    homeConfig = homeInitUseCase.execute(beaconId)
                    return true
                }
                is GetConfigUseCase.ConfigResult.Failure -> {
                    throw result.exception
                }
            }
        } catch (e: Throwable) {
            if (e is ConfigException) {
                postStateLater(HomeViewState.Unavailable)
            } else {
                postStateLater(ViewState.ErrorState(e))
            }
        }
        return false
    }

    private fun loadBeacon(beaconId: String) {
        scope.launch(uiContext) {
            // Loading is posted before moving to ioContext, so the view shows progress while the
            // config fetch runs.
            postStateLater(ViewState.Loading)
            withContext(ioContext) {
                val didLoadConfig = loadHomeConfig(beaconId)
                if (didLoadConfig) {
                    // The switch back to uiContext is needed because reduceHomeEvent sets state
                    // directly.
                    withContext(uiContext) {
                        reduceHomeEvent(HomeEvent.BeaconShown)
                    }
                }
            }
        }
    }

    private fun handleSearch(search: String, page: Int) {
        // The search-results state is emitted first, then replaced by the event returned from the
        // use case. If an Exception is thrown, the query variant is emitted instead; for example,
        // a failing page 3 shows SearchResultsLimit and then SearchLimit.
        scope.launch(uiContext) {
            emitSearchResult(search, page)
            try {
                val event = withContext(ioContext) {
                    searchArticlesUseCase.search(search, page)
                }
                reduceHomeEvent(event)
            } catch (e: Exception) {
                emitSearchQuery(search, page)
            }
        }
    }

    private fun openBeaconToSearch(beaconId: String, query: String) {
        // Loading is posted from the caller's thread before the launch. Errors from the search
        // below are not caught here, so they reach exceptionHandler and become an ErrorState.
        postStateLater(ViewState.Loading)
        scope.launch(ioContext) {
            val didLoadConfig = loadHomeConfig(beaconId)
            // loadHomeConfig has already posted an error state or sent Close, so nothing more is
            // emitted.
            if (!didLoadConfig) return@launch

            withContext(uiContext) {
                // This path always treats the query as page 1, so the view gets
                // SearchResults(query) rather than the limit variant.
                emitSearchResult(query, 1)
            }
            val event = withContext(ioContext) {
                searchArticlesUseCase.search(query)
            }
            withContext(uiContext) {
                reduceHomeEvent(event)
            }
        }
    }

    private fun emitSearchInput(query: String) {
        sendEvent(HomeViewEvent.SearchInput(query))
    }

    private fun handleArticleSelected(article: Article?) {
        // This is the only path that checks homeConfig; without it Idle is posted, and a null
        // article is ignored.
        if (this::homeConfig.isInitialized) {
            article?.let {
                sendEvent(HomeViewEvent.OpenArticle(it))
            }
        } else {
            postStateLater(ViewState.Idle)
        }
    }

    /**
     * Mirrors emitSearchResult for the failure case: page 2 or higher gives SearchLimit, otherwise
     * SearchQuery(query).
     */
    private fun emitSearchQuery(query: String, page: Int) {
        val event = if (page > 1) {
            HomeEvent.SearchLimit
        } else {
            HomeEvent.SearchQuery(query)
        }
        reduceHomeEvent(event)
    }

    private fun openExternalLink(url: String) {
        externalLinkHandler.open(url)
    }
}
