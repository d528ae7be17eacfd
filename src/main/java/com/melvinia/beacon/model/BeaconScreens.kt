/*
 * Screens a selector can name; CustomNavigateUseCase lets DEFAULT through unchecked.
 */
package com.melvinia.beacon.model

enum class BeaconScreens {
    DEFAULT,
    SEARCH_SCREEN,
    ARTICLE_SCREEN
}
