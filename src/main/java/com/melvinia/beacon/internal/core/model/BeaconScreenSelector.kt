/*
 * Names which Beacon screen to open together with its string arguments. Construction throws
 * BeaconException for a search or article screen whose first argument is missing or blank.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.BeaconException
import com.melvinia.beacon.model.BeaconScreens
import java.io.Serializable

internal data class BeaconScreenSelector(
    val screen: BeaconScreens = BeaconScreens.DEFAULT,
    val args: List<String> = emptyList()
) : Serializable {
    init {
        when (screen) {
            BeaconScreens.SEARCH_SCREEN -> {
                if (args.isEmpty() || args[0].isBlank()) {
                    throw BeaconException("You cannot open a search screen without adding a search term")
                }
            }

            BeaconScreens.ARTICLE_SCREEN -> {
                if (args.isEmpty() || args[0].isBlank()) {
                    throw BeaconException("You cannot open an article screen without adding an article id")
                }
            }

            else -> Unit
        }
    }

    companion object {
        /**
         * Builds the DEFAULT screen with no arguments, which the init check accepts.
         */
        fun default() = BeaconScreenSelector(BeaconScreens.DEFAULT, mutableListOf())
    }
}
