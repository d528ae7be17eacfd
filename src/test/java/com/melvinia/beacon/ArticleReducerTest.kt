/*
 * Drives ArticleReducer with actions against articles registered on standIn and checks the stack
 * of shown items, the navigation events, the rating posts and the links it starts as activities.
 * reducer() wires the use cases to the shared api, dataStore and an ArticleMemoryCache, and tests
 * wait with awaitUntil because loads land asynchronously. The item list acts as a back stack:
 * opening an article or following an internal link pushes an item, ArticleBackAction pops one, and
 * popping the last emits HomeNavigation.Back.
 */
package com.melvinia.beacon

import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase
import com.melvinia.beacon.core.ui.article.ArticleAction
import com.melvinia.beacon.core.ui.article.ArticleViewState
import com.melvinia.beacon.internal.data.remote.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem.ArticleDetailItem
import com.melvinia.beacon.internal.presentation.ui.article.ArticleMemoryCache
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.article.HomeNavigation
import com.melvinia.beacon.internal.presentation.ui.home.HomeScreen
import com.melvinia.beacon.stubs.BeaconApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleReducerTest : ReducerTestSupport() {
    /**
     * Article 1 links the key shipping to id 2, so clicking that key in its body resolves to
     * article 2.
     */
    private val refunds = ArticleDetailsApi("1", "Refunds", "See [shipping]", mapOf("shipping" to "2"))
    private val shipping = ArticleDetailsApi("2", "Shipping", "Ships in a day")

    /**
     * Runs before each test, so both articles can be fetched; tests edit or remove entries to
     * change what later loads return.
     */
    init {
        standIn.articles["1"] = refunds
        standIn.articles["2"] = shipping
    }

    /**
     * A cache can be passed in so a test can limit how much it keeps.
     */
    private fun reducer(cache: ArticleMemoryCache = ArticleMemoryCache()) = ArticleReducer(
        GetArticleDetailsUseCase(api), RateArticleUseCase(api), ExternalLinkHandler(context), dataStore, cache
    ).observed()

    private fun ArticleReducer.items() = (currentState() as ArticleViewState).items

    /**
     * Waits on the top of the stack, the item on screen, since it changes only once the load
     * finishes.
     */
    private fun ArticleReducer.awaitLast(item: ArticleItem) = awaitUntil { items().lastOrNull() == item }

    @Test
    fun opensAnArticleFollowsLinksAndGoesBackUntilTheScreenCloses() {
        val reducer = reducer()
        // With no saved beacon id or email the first state is still loading; compare
        // startsLoadedWithASessionAndAUser.
        awaitUntil { reducer.currentState() is ArticleViewState }
        assertTrue((reducer.currentState() as ArticleViewState).isLoading)

        reducer.dispatch(ArticleAction.ArticleLinkAction("1"))
        reducer.awaitLast(ArticleDetailItem(refunds))
        reducer.dispatch(ArticleAction.ArticleLinkClickAction("shipping", refunds.links))
        reducer.awaitLast(ArticleDetailItem(shipping))
        // A target missing from the links map starts an external activity instead of pushing an
        // item, so the stack stays at two.
        reducer.dispatch(ArticleAction.ArticleLinkClickAction("https://example.com/help", refunds.links))
        assertEquals("https://example.com/help", shadowOf(context).nextStartedActivity.dataString)

        reducer.dispatch(ArticleAction.ArticleBackAction)
        assertEquals(listOf(ArticleDetailItem(refunds)), reducer.items())
        // Popping the last item empties the list and emits one HomeNavigation.Back.
        reducer.dispatch(ArticleAction.ArticleBackAction)
        assertEquals(emptyList<ArticleItem>(), reducer.items())
        assertEquals(listOf<Any>(HomeNavigation.Back), events)
    }

    @Test
    fun startsLoadedWithASessionAndAUser() {
        dataStore.saveBeaconId("beacon")
        dataStore.saveEmail("ann@example.com")
        val reducer = reducer()
        // With a beacon id and email stored, the reducer reaches the non-loading state without any
        // action.
        awaitUntil { reducer.currentState() == ArticleViewState(isLoading = false) }
    }

    @Test
    fun reloadFetchesTheArticleAgain() {
        val reducer = reducer()
        reducer.dispatch(ArticleAction.ArticleLinkAction("1"))
        reducer.awaitLast(ArticleDetailItem(refunds))
        val edited = refunds.copy(title = "Refunds and returns")
        standIn.articles["1"] = edited
        // Reload fetches the top article again and replaces it in place: still one item, now with
        // the edited title.
        reducer.dispatch(ArticleAction.ArticleReloadAction)
        reducer.awaitLast(ArticleDetailItem(edited))
        assertEquals(1, reducer.items().size)
    }

    @Test
    fun ratesAnArticleHelpfulAndNotHelpful() {
        val reducer = reducer()
        reducer.dispatch(ArticleAction.ArticleLinkAction("1"))
        reducer.awaitLast(ArticleDetailItem(refunds))

        // Each rating posts its helpful flag; the second adds isNotHelpful while keeping isRated
        // rather than starting a new change.
        reducer.dispatch(ArticleAction.ArticleRateHelpfulAction("1"))
        reducer.awaitLast(ArticleDetailItem(refunds, ArticleDetailItem.ArticleDetailChange(isRated = true)))
        reducer.dispatch(ArticleAction.ArticleRateNotHelpfulAction("1"))
        reducer.awaitLast(
            ArticleDetailItem(refunds, ArticleDetailItem.ArticleDetailChange(isRated = true, isNotHelpful = true))
        )
        assertEquals(
            listOf(
                BeaconApiStandIn.Post("articles/1/rating", "{\"helpful\":true}"),
                BeaconApiStandIn.Post("articles/1/rating", "{\"helpful\":false}")
            ),
            standIn.posts
        )
    }

    @Test
    fun aFailingRatingReloadsTheArticle() {
        val reducer = reducer()
        reducer.dispatch(ArticleAction.ArticleLinkAction("1"))
        reducer.awaitLast(ArticleDetailItem(refunds))
        standIn.articles.remove("1")

        // With article 1 gone, the rating records no post and the item turns into
        // ArticleNotFoundItem.
        reducer.dispatch(ArticleAction.ArticleRateHelpfulAction("1"))
        reducer.awaitLast(ArticleItem.ArticleNotFoundItem("1"))
        assertTrue(standIn.posts.isEmpty())
    }

    @Test
    fun anUnknownIdGivesTheNotFoundItem() {
        val reducer = reducer()
        reducer.dispatch(ArticleAction.ArticleLinkAction("404"))
        reducer.awaitLast(ArticleItem.ArticleNotFoundItem("404"))
    }

    @Test
    fun anArticleTheCacheCannotKeepEmptiesTheListOfItemsItNoLongerHolds() {
        // With maxCharacters = 20, article 2 still shows, but opening article 3 with a
        // 50-character body leaves the item list empty.
        val reducer = reducer(ArticleMemoryCache(maxCharacters = 20))
        reducer.dispatch(ArticleAction.ArticleLinkAction("2"))
        reducer.awaitLast(ArticleDetailItem(shipping))
        standIn.articles["3"] = ArticleDetailsApi("3", "Long", "x".repeat(50))
        reducer.dispatch(ArticleAction.ArticleLinkAction("3"))
        awaitUntil { reducer.items() == emptyList<ArticleItem>() }
    }

    @Test
    fun answerAndAskOpenTheirScreens() {
        val reducer = reducer()
        // Each emits one OpenScreen event, in dispatch order.
        reducer.dispatch(ArticleAction.ArticleAnswerAction)
        reducer.dispatch(ArticleAction.ArticleAskAction)
        assertEquals(
            listOf(HomeNavigation.OpenScreen(HomeScreen.ANSWER), HomeNavigation.OpenScreen(HomeScreen.ASK)),
            events
        )
    }
}
