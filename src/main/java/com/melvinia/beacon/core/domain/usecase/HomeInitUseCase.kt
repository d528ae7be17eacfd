package com.melvinia.beacon.core.domain.usecase

import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.core.ui.model.HomeConfig
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.presentation.ui.home.ConfigException
import com.melvinia.beacon.model.FocusMode
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import retrofit2.HttpException

/**
 * Loads a beacon's home screen and starts its session. A beacon with neither search nor
 * suggested articles falls back to its message; a focused beacon shows its message over its
 * articles.
 */
internal class HomeInitUseCase(private val api: BeaconApi, private val dataStore: BeaconDataStore) {

    suspend fun execute(beaconId: String): HomeConfig {
        val response = api.beacon(beaconId)
        // A 404 becomes ConfigException. Any other response without a body is thrown as
        // HttpException.
        if (response.code() == HTTP_NOT_FOUND) throw ConfigException("Beacon $beaconId is unavailable")
        val beacon = response.body() ?: throw HttpException(response)
        // The id is saved only once a body arrives, so hasSession stays false for a beacon that
        // never loaded.
        dataStore.saveBeaconId(beaconId)

        return when {
            // With search off and no suggested articles, the result is Fallback whatever the focus
            // mode.
            !beacon.showSearch && beacon.suggestedArticles.isEmpty() -> HomeConfig.Fallback(beacon.message)
            // Complete is used only for NEUTRAL. Every other focus mode gives Partial, which
            // carries the message.
            beacon.focusMode == FocusMode.NEUTRAL ->
                HomeConfig.Complete(beacon.showChat, beacon.showSearch, beacon.title, beacon.suggestedArticles)
            else -> HomeConfig.Partial(
                beacon.showSearch, beacon.title, beacon.suggestedArticles, beacon.message, beacon.focusMode
            )
        }
    }
}
