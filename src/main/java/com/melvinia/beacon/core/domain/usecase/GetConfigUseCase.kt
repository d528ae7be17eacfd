/*
 * Fetches the settings from the API and saves them to the data store before returning them.
 */
package com.melvinia.beacon.core.domain.usecase

import com.melvinia.beacon.BeaconDataStore
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.ConfigApi

/**
 * Fetches the SDK's settings and keeps them in the data store.
 */
internal class GetConfigUseCase(private val api: BeaconApi, private val dataStore: BeaconDataStore) {

    sealed class ConfigResult {
        data class Success(val config: ConfigApi) : ConfigResult()
        data class Failure(val exception: Exception) : ConfigResult()
    }

    /**
     * Any Exception from the fetch or the save becomes Failure. On fetch failure nothing is saved.
     */
    suspend fun execute(): ConfigResult = try {
        val config = api.config()
        dataStore.saveConfig(config)
        ConfigResult.Success(config)
    } catch (exception: Exception) {
        ConfigResult.Failure(exception)
    }
}
