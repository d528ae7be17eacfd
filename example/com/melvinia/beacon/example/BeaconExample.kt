/*
 * Runs the SDK end to end under Robolectric as a host app would. It fills BeaconApiStandIn with
 * settings, one beacon and two articles, starts it on a local URL and builds one BeaconApi and one
 * BeaconDataStore, which all three reducers share. The home, article and message reducers each get
 * print observers, and then get actions through dispatch. Each dispatch blocks until its check
 * passes, so the screens run strictly one after another. Order matters: Submit validates against
 * the contact-form settings that the earlier Load saved to the shared data store.
 */
package com.melvinia.beacon.example

import android.os.Looper
import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.core.domain.chat.ChatState
import com.melvinia.beacon.core.domain.usecase.GetConfigUseCase
import com.melvinia.beacon.core.domain.usecase.HomeInitUseCase
import com.melvinia.beacon.core.domain.usecase.article.GetArticleDetailsUseCase
import com.melvinia.beacon.core.domain.usecase.article.RateArticleUseCase
import com.melvinia.beacon.core.domain.usecase.message.LoadMessageFormUseCase
import com.melvinia.beacon.core.domain.usecase.message.SendMessageUseCase
import com.melvinia.beacon.core.domain.usecase.search.SearchArticlesUseCase
import com.melvinia.beacon.core.ui.article.ArticleAction
import com.melvinia.beacon.core.ui.article.ArticleViewState
import com.melvinia.beacon.core.ui.model.HomeEvent
import com.melvinia.beacon.core.ui.state.HomeAction
import com.melvinia.beacon.core.ui.state.HomeViewState
import com.melvinia.beacon.internal.data.remote.ArticleDetailsApi
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.BeaconHomeApi
import com.melvinia.beacon.internal.data.remote.ConfigApi
import com.melvinia.beacon.internal.data.remote.ContactFormConfigApi
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem.ArticleDetailItem
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.SerializableSuggestedArticle
import com.melvinia.beacon.stubs.BeaconApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: it plays the host app's part under Robolectric. It starts the stand-in of the
 * remote API on loopback with a few items of its own, builds the SDK's reducers against it,
 * dispatches actions across the screens and prints each state and event that comes back.
 *
 *     mvn -B test -Dtest=BeaconExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class BeaconExample {

    @Test
    fun run() {
        // Items are set inside apply before start is called. With showName = true in the contact
        // form, SendMessageUseCase flags a blank name as an error.
        val standIn = BeaconApiStandIn().apply {
            config = ConfigApi(contactForm = ContactFormConfigApi(showName = true))
            // Trace through HomeInitUseCase: showSearch is true, so the Fallback branch is
            // skipped. SELF_SERVICE is not NEUTRAL, so this beacon loads as HomeConfig.Partial.
            beacons["support"] = BeaconHomeApi(
                "How can we help?", "Try these first", FocusMode.SELF_SERVICE, showSearch = true,
                suggestedArticles = listOf(SerializableSuggestedArticle("1", title = "Refunds"))
            )
            // The map pairs link id shipping with article 2, the same shape as the links of
            // ArticleLinkClickAction.
            articles["1"] = ArticleDetailsApi("1", "Refunds", "Refunds take five days. See [shipping].", mapOf("shipping" to "2"))
            articles["2"] = ArticleDetailsApi("2", "Shipping", "Parcels ship within a day.")
        }
        val server = standIn.start()
        // The client's base URL is the root of the running server, so every API path resolves
        // against it.
        val api = BeaconApi.create(server.url("/").toString())
        val context = RuntimeEnvironment.getApplication()
        // The reducers share this one data store, so the beacon id and config saved by one screen
        // are read by the others.
        val dataStore = BeaconDataStore(context)
        val links = ExternalLinkHandler(context)

        val home = HomeReducer(
            HomeInitUseCase(api, dataStore), SearchArticlesUseCase(api), links, ChatState(dataStore),
            GetConfigUseCase(api, dataStore)
        ).printed("home")
        // The wait ends at the first Updating state, whatever its contents.
        home.dispatch(HomeAction.LoadBeacon("support")) { home.currentState() is HomeViewState.Updating }
        // Only a SearchArticles event ends this wait. NoResults, or a failed search, leaves the
        // loop to hit the timeout check.
        home.dispatch(HomeAction.Search("refund")) {
            ((home.currentState() as? HomeViewState.Updating.WithEvent)?.status?.event is HomeEvent.SearchArticles)
        }

        val article = ArticleReducer(GetArticleDetailsUseCase(api), RateArticleUseCase(api), links, dataStore).printed("article")
        // This is null until the newest item is an article detail, so it stays null while the
        // state is loading or is of another kind.
        fun shownArticle() = (article.currentState() as? ArticleViewState)?.items?.lastOrNull() as? ArticleDetailItem
        article.dispatch(ArticleAction.ArticleLinkAction("1")) { shownArticle() != null }
        // The wait ends only once the shown article reports being rated. A failed rating runs out
        // the timeout.
        article.dispatch(ArticleAction.ArticleRateHelpfulAction("1")) { shownArticle()?.change?.isRated == true }

        // The load use case, the send use case and the reducer all share this one helper.
        val helper = AttachmentHelper(context, api)
        val message = SendMessageReducer(
            dataStore, LoadMessageFormUseCase(api, dataStore, helper), SendMessageUseCase(api, dataStore, helper), helper
        ).printed("message")
        // Load fetches the settings and saves them. That save has to happen before Submit.
        message.dispatch(SendMessageAction.Load) { message.currentState() is SendMessageState.Form }
        message.dispatch(SendMessageAction.Submit("Ann", "ann@example.com", "", "Where is my refund?")) {
            // MessageSent is an object, so equality is identity here. An Error or FormStateUpdate
            // result never matches, and the wait times out.
            message.currentState() == SendMessageState.MessageSent
        }

        // Prints the POST requests the server recorded, after all the waits have finished.
        standIn.posts.forEach { println("stand-in took: POST /${it.path} ${it.body}") }
        server.shutdown()
    }

    /**
     * Observers are attached before any dispatch, so the first states get printed too. apply
     * returns the reducer itself, which lets the call chain straight off the constructor.
     */
    private fun <R : BaseBeaconViewStateReducer> R.printed(screen: String): R = apply {
        getViewStates().observeForever { println("$screen state: ${describe(it)}") }
        // getContentIfNotHandled marks the event handled. Any other observer of the same event
        // then gets null and prints nothing.
        getViewEvents().events.observeForever { event -> event.getContentIfNotHandled()?.let { println("$screen event: ${describe(it)}") } }
    }

    /**
     * objectInstance is non-null only for object declarations. Those print their simple class
     * name, and any other value prints its toString.
     */
    private fun describe(value: Any): String = value::class.objectInstance?.let { value::class.simpleName } ?: value.toString()

    /** Dispatches the action, then runs the main looper until the reducer has done. */
    private fun BaseBeaconViewStateReducer.dispatch(action: ViewAction, done: () -> Boolean) {
        reduce(action, currentState())
        // With TIMEOUT_MS at 5000, every dispatch gets five seconds from this point.
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (!done()) {
            // Throws IllegalStateException, naming the action, once the deadline passes.
            check(System.currentTimeMillis() < end) { "no answer to $action" }
            // Runs the tasks queued on the paused main looper. Main-thread deliveries such as
            // SingleLiveEvent.queue only reach observers then.
            shadowOf(Looper.getMainLooper()).idle()
            // Yields between polls so background work can progress. Five seconds at 5 ms a poll is
            // about a thousand polls.
            Thread.sleep(POLL_MS)
        }
        // Flushes anything posted just as the check passed. Its prints then come before the next
        // dispatch.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        const val TIMEOUT_MS = 5_000L
        const val POLL_MS = 5L
    }
}
