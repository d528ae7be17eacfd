/*
 * The two screens HomeNavigation.OpenScreen can name.
 */
package com.melvinia.beacon.internal.presentation.ui.home

enum class HomeScreen {
    ANSWER,
    ASK
}
