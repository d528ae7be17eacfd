/*
 * Checks small pieces one test at a time: JSON adapters from one Moshi instance, URL validation, a
 * distinct LiveData, the chat enum converters of the local database package, a lifecycle-driven
 * foreground monitor, screen selector argument rules, a result-to-event mapper, device time and
 * the SDK version name. Each test builds its own objects, and only the Moshi instance is shared.
 * Robolectric supplies the main looper, which the LiveData and lifecycle code need.
 */
package com.melvinia.beacon

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.core.domain.chat.model.ChatResult
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.adapter.BeaconFocusModeArticleAdapter
import com.melvinia.beacon.internal.core.util.AndroidDeviceTime
import com.melvinia.beacon.internal.core.util.AndroidURLValidator
import com.melvinia.beacon.internal.core.util.BeaconSDKInformation
import com.melvinia.beacon.internal.data.extensions.getDistinct
import com.melvinia.beacon.internal.data.local.db.AuthorTypeTypeConverter
import com.melvinia.beacon.internal.data.local.db.ChatAttachmentStatusConverter
import com.melvinia.beacon.internal.data.local.db.ChatEventTypeTypeConverter
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ChatRatingRequestBodyApi
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import com.melvinia.beacon.internal.presentation.ui.chat.ResultMapper
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.SerializableSuggestedArticle
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class ModelsAndUtilitiesTest {
    /**
     * Moshi asks adapters in the order they were added, so FocusMode is handled by
     * BeaconFocusModeArticleAdapter and not by its built-in enum adapter.
     */
    private val moshi = Moshi.Builder()
        .add(BeaconFocusModeArticleAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    @Test
    fun focusModeAdapterReadsAndWritesEachModeAndFallsBackToNeutral() {
        val adapter = moshi.adapter(FocusMode::class.java)
        assertEquals("\"askFirst\"", adapter.toJson(FocusMode.ASK_FIRST))
        assertEquals(FocusMode.SELF_SERVICE, adapter.fromJson("\"selfService\""))
        // An unknown name is read as NEUTRAL instead of failing.
        assertEquals(FocusMode.NEUTRAL, adapter.fromJson("\"somethingElse\""))
    }

    @Test
    fun urlValidatorChecksLengthAndFormat() {
        val validator = AndroidURLValidator()
        assertTrue(validator.isValid("https://example.com/a"))
        // The URL is 21 characters long, so a maxLength of 10 must reject it even though its
        // format is valid.
        assertFalse(validator.isValid("https://example.com/a", maxLength = 10))
        assertFalse(validator.isValid("not a url"))
    }

    @Test
    fun distinctLiveDataDropsARepeatedValue() {
        val source = MutableLiveData<String>()
        val seen = mutableListOf<String?>()
        source.getDistinct().observeForever { seen += it }
        // Idling after each assignment delivers every value before the next one, so the second "a"
        // must be dropped by getDistinct and not merged away by LiveData.
        listOf("a", "a", "b").forEach {
            source.value = it
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("a", "b"), seen)
    }

    @Test
    fun chatConvertersRoundTripAndRefuseUnknownNames() {
        val author = AuthorTypeTypeConverter()
        val status = ChatAttachmentStatusConverter()
        val event = ChatEventTypeTypeConverter()
        // Each enum value must survive a round trip through its stored form, for every value of
        // the three enums.
        AuthorType.values().forEach { assertEquals(it, author.toAuthorType(author.fromAuthorType(it))) }
        ChatAttachmentStatus.values().forEach {
            assertEquals(it, status.toChatAttachmentStatus(status.fromChatAttachmentStatus(it)))
        }
        ChatEventType.values().forEach { assertEquals(it, event.toChatEventType(event.fromChatEventType(it))) }
        // The test expects an unknown stored name to throw IllegalArgumentException, not to map to
        // a default.
        assertTrue(runCatching { author.toAuthorType("nobody") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun foregroundMonitorFollowsTheLifecycle() {
        // LifecycleRegistry starts INITIALIZED, so the monitor must report background until the
        // registry moves on.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        val monitor = ChatActivityForegroundStatusMonitor()
        monitor.registerObserver(owner)
        assertFalse(monitor.isInForeground())
        // From INITIALIZED, ON_RESUME moves the registry to RESUMED, dispatching create, start and
        // resume in turn; ON_PAUSE then moves it back to STARTED.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        assertTrue(monitor.isInForeground())
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        assertFalse(monitor.isInForeground())
    }

    @Test
    fun screenSelectorNeedsATermForSearchAndAnIdForArticles() {
        // The test expects an empty search term, a blank article id and an article screen without
        // arguments each to throw BeaconException when the selector is built.
        val search = runCatching { BeaconScreenSelector(BeaconScreens.SEARCH_SCREEN, listOf("")) }
        assertTrue(search.exceptionOrNull() is BeaconException)
        val blank = runCatching { BeaconScreenSelector(BeaconScreens.ARTICLE_SCREEN, listOf("   ")) }
        assertTrue(blank.exceptionOrNull() is BeaconException)
        val article = runCatching { BeaconScreenSelector(BeaconScreens.ARTICLE_SCREEN) }
        assertTrue(article.exceptionOrNull() is BeaconException)
        assertEquals(listOf("refund"), BeaconScreenSelector(BeaconScreens.SEARCH_SCREEN, listOf("refund")).args)
        assertEquals(BeaconScreens.DEFAULT, BeaconScreenSelector.default().screen)
    }

    @Test
    fun jsonModelsUseTheirWireNames() {
        val rating = moshi.adapter(ChatRatingRequestBodyApi::class.java)
        // The expected JSON fixes both the wire names and their order, as the comparison is of raw
        // text.
        assertEquals("{\"comments\":\"fine\",\"code\":2}", rating.toJson(ChatRatingRequestBodyApi("fine", 2)))
        val article = moshi.adapter(SerializableSuggestedArticle::class.java)
            .fromJson("{\"id\":\"7\",\"title\":\"Refunds\"}")
        // The fields missing from the JSON must take the same defaults as the constructor, or
        // equality fails.
        assertEquals(SerializableSuggestedArticle(id = "7", title = "Refunds"), article)
    }

    @Test
    fun resultMapperWrapsEachResultInItsOwnEvent() {
        // Each call must give a new wrapper, so reading one leaves the other unread, while a
        // second read of the same wrapper gives null.
        val first = ResultMapper.apply(ChatResult.Success)
        val second = ResultMapper.apply(ChatResult.Success)
        assertNotSame(first, second)
        assertEquals(ChatResult.Success, first.getContentIfNotHandled())
        assertNull(first.getContentIfNotHandled())
        assertEquals(ChatResult.Success, second.getContentIfNotHandled())
    }

    @Test
    fun deviceTimeReadsTheClockAndSdkInformationNamesItsVersion() {
        // Compared with LocalDateTime.now() in the default zone; the test allows under 5 seconds
        // of difference either way.
        val drift = Duration.between(LocalDateTime.now(), AndroidDeviceTime().now).abs()
        assertTrue(drift.seconds < 5)
        assertEquals("2.3.0", BeaconSDKInformation().versionName())
    }
}
