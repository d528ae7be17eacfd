/*
 * Drives HomeReducer and CustomNavigateReducer with beacons, articles and config registered on
 * standIn, checking exact states, view events and started activities. A beacon like partial, with
 * a message and SELF_SERVICE focus, lands in Updating.WithConfig around loaded, and each search
 * then swaps in an Updating.WithEvent whose status carries the result while loaded stays the same.
 * Searches return the seven articles in pages of five.
 */
package com.melvinia.beacon

import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.usecase.GetConfigUseCase
import com.melvinia.beacon.core.domain.usecase.HomeInitUseCase
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.search.SearchArticlesUseCase
import com.melvinia.beacon.core.ui.model.HomeEvent
import com.melvinia.beacon.core.ui.state.HomeAction
import com.melvinia.beacon.core.ui.state.HomeViewState
import com.melvinia.beacon.core.ui.state.HomeViewState.Status
import com.melvinia.beacon.core.ui.state.HomeViewState.Updating
import com.melvinia.beacon.feature.domain.usecase.navigate.CustomNavigateUseCase
import com.melvinia.beacon.feature.ui.reducer.StateReducer.CustomNavigateAction
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.data.remote.ArticleDetailsApi
import com.melvinia.beacon.internal.data.remote.BeaconHomeApi
import com.melvinia.beacon.internal.data.remote.ConfigApi
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.Article
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeViewEvent
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateEvent
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateState
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.SerializableSuggestedArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeReducerTest : ReducerTestSupport() {
    private val suggested = listOf(SerializableSuggestedArticle("1", "https://example.com/1", "Refund 1"))
    /**
     * Mirrors the suggested article with the same id and title, but the URL moves to the third
     * argument.
     */
    private val loaded = HomeViewState.Loaded(true, "Help", listOf(Article("1", "Refund 1", "https://example.com/1")))
    private val partial = BeaconHomeApi("Help", "Try these first", FocusMode.SELF_SERVICE, true, false, suggested)

    /**
     * Defaults each test may change: chat off in the config and seven articles titled Refund 1 to
     * Refund 7 for search.
     */
    init {
        standIn.config = ConfigApi(chatEnabled = false)
        (1..7).forEach { standIn.articles["$it"] = ArticleDetailsApi("$it", "Refund $it", "text") }
    }

    private fun home() = HomeReducer(
        HomeInitUseCase(api, dataStore), SearchArticlesUseCase(api), ExternalLinkHandler(context),
        ChatState(dataStore), GetConfigUseCase(api, dataStore)
    ).observed()

    /**
     * Compares with equals, so the whole expected state, status and focus included, must match.
     */
    private fun HomeReducer.awaitState(state: ViewState) = awaitUntil { currentState() == state }

    /**
     * Builds a search page state: loaded unchanged plus the page's articles, built without URLs,
     * and whether more pages follow.
     */
    private fun searched(query: String, page: Int, ids: IntRange, hasMore: Boolean) = Updating.WithEvent(
        loaded, Status.Event(HomeEvent.SearchArticles(query, page, ids.map { Article("$it", "Refund $it") }, hasMore)),
        FocusMode.SELF_SERVICE
    )

    @Test
    fun loadsACompleteBeaconAndHandlesItsActions() {
        standIn.beacons["b"] = BeaconHomeApi("Help", showSearch = true, suggestedArticles = suggested)
        val home = home()
        // Selecting before any beacon loads leaves the reducer Idle and emits no event, as the
        // event list checked below shows.
        home.dispatch(HomeAction.ArticleSelected(loaded.articles[0]))
        home.awaitState(ViewState.Idle)
        home.dispatch(HomeAction.LoadBeacon("b"))
        home.awaitState(loaded)
        // Loading the beacon also stores a session in dataStore.
        assertTrue(dataStore.hasSession())

        // Selection and search input become view events, the external link starts an activity, and
        // Reset leaves loaded as it was.
        home.dispatch(HomeAction.ArticleSelected(loaded.articles[0]))
        home.dispatch(HomeAction.SearchInput("ref"))
        home.dispatch(HomeAction.OpenExternalLink("https://example.com/docs"))
        home.dispatch(HomeAction.Reset)
        assertEquals(loaded, home.currentState())
        assertEquals(listOf(HomeViewEvent.OpenArticle(loaded.articles[0]), HomeViewEvent.SearchInput("ref")), events)
        assertEquals("https://example.com/docs", shadowOf(context).nextStartedActivity.dataString)
    }

    @Test
    fun closesWhenChatIsOnAndShowsAnUnavailableBeacon() {
        standIn.config = ConfigApi(chatEnabled = true)
        val home = home()
        home.dispatch(HomeAction.LoadBeacon("b"))
        // With chat enabled the load ends in a Close event.
        awaitUntil { events == listOf(HomeViewEvent.Close) }

        standIn.config = ConfigApi(chatEnabled = false)
        // An id standIn has no beacon for gives Unavailable.
        home.dispatch(HomeAction.LoadBeacon("gone"))
        home.awaitState(HomeViewState.Unavailable)
        // With no config at all the load ends in ErrorState.
        standIn.config = null
        home.dispatch(HomeAction.LoadBeacon("b"))
        awaitUntil { home.currentState() is ViewState.ErrorState }
    }

    @Test
    fun aFocusedBeaconShowsSearchResultsPageByPage() {
        standIn.beacons["b"] = partial
        val home = home()
        home.dispatch(HomeAction.LoadBeacon("b"))
        // The message from partial fills Status.Config while loaded keeps its suggested article.
        home.awaitState(Updating.WithConfig(loaded, Status.Config("Try these first"), FocusMode.SELF_SERVICE))
        home.dispatch(HomeAction.Search("refund", 1))
        home.awaitState(searched("refund", 1, 1..5, hasMore = true))
        home.dispatch(HomeAction.Search("refund", 2))
        // Page 2 holds the remaining two articles and reports no more pages.
        home.awaitState(searched("refund", 2, 6..7, hasMore = false))
        home.dispatch(HomeAction.Search("parcel", 1))
        // A query matching no title gives NoResults carrying that query.
        home.awaitState(Updating.WithEvent(loaded, Status.Event(HomeEvent.NoResults("parcel")), FocusMode.SELF_SERVICE))
        home.dispatch(HomeAction.Reset)
        // Reset returns to the config message but with focus NEUTRAL rather than SELF_SERVICE.
        assertEquals(Updating.WithConfig(loaded, Status.Config("Try these first"), FocusMode.NEUTRAL), home.currentState())
    }

    @Test
    fun aFailedSearchShowsTheQueryAgain() {
        standIn.beacons["b"] = partial
        val home = home()
        home.dispatch(HomeAction.LoadBeacon("b"))
        awaitUntil { home.currentState() is Updating }
        server.shutdown()
        // With server down, a failed first page falls back to SearchQuery with the query, while a
        // failed later page gives SearchLimit.
        home.dispatch(HomeAction.Search("refund", 1))
        home.awaitState(Updating.WithEvent(loaded, Status.Event(HomeEvent.SearchQuery("refund")), FocusMode.SELF_SERVICE))
        home.dispatch(HomeAction.Search("refund", 2))
        home.awaitState(Updating.WithEvent(loaded, Status.Event(HomeEvent.SearchLimit), FocusMode.SELF_SERVICE))
    }

    @Test
    fun opensABeaconToSearch() {
        standIn.beacons["b"] = partial
        val home = home()
        home.dispatch(HomeAction.OpenBeaconToSearch("b", "refund"))
        // Opening to a search ends on the same state as loading b and searching page 1.
        home.awaitState(searched("refund", 1, 1..5, hasMore = true))
    }

    @Test
    fun aFallbackBeaconShowsItsMessageThenEvents() {
        standIn.beacons["b"] = BeaconHomeApi(message = "We are away")
        val home = home()
        home.dispatch(HomeAction.LoadBeacon("b"))
        // A beacon with only a message is not wrapped in Updating: states are bare Status values.
        home.awaitState(Status.Config("We are away"))
        home.dispatch(HomeAction.Search("refund", 2))
        home.awaitState(Status.Event(HomeEvent.SearchArticles("refund", 2, listOf(6, 7).map { Article("$it", "Refund $it") }, false)))
    }

    @Test
    fun customNavigationChecksTheScreenItOpens() {
        // The reducer checks an article or search target before navigating: found ones give Ready,
        // missing ones an Empty event, and failed calls Offline.
        val reducer = CustomNavigateReducer(
            CustomNavigateUseCase(GetArticleDetailsUseCase(api), SearchArticlesUseCase(api))
        ).observed()
        // Reduces directly against the current state; the selector and the action carry the same
        // argument.
        fun go(screen: BeaconScreens, arg: String) =
            reducer.reduce(CustomNavigateAction(BeaconScreenSelector(screen, listOf(arg)), arg), reducer.currentState())

        go(BeaconScreens.ARTICLE_SCREEN, "1")
        awaitUntil { reducer.currentState() == CustomNavigateState.Ready }
        // Resetting to Idle makes the next Ready a new result rather than the one already there.
        reducer.setState(ViewState.Idle)
        go(BeaconScreens.SEARCH_SCREEN, "refund")
        awaitUntil { reducer.currentState() == CustomNavigateState.Ready }
        // A search with no matches and an unknown article each emit Empty.
        go(BeaconScreens.SEARCH_SCREEN, "parcel")
        go(BeaconScreens.ARTICLE_SCREEN, "404")
        awaitUntil { events == listOf(CustomNavigateEvent.Empty, CustomNavigateEvent.Empty) }
        server.shutdown()
        go(BeaconScreens.ARTICLE_SCREEN, "1")
        awaitUntil { events.lastOrNull() == CustomNavigateEvent.Offline }
    }
}
