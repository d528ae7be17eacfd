package com.melvinia.beacon.internal.presentation.ui.home

/**
 * The beacon cannot be shown.
 */
class ConfigException(message: String) : Exception(message)
