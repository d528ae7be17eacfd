/*
 * Legacy ViewEvents for home navigation: OpenScreen names a HomeScreen, ANSWER or ASK, and Back
 * carries nothing.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.ui.home.HomeScreen

sealed class HomeNavigation : ViewEvent() {
    data class OpenScreen(val screen: HomeScreen) : HomeNavigation()
    object Back : HomeNavigation()
}
