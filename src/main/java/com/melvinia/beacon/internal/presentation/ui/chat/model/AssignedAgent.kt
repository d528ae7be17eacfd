/*
 * An agent tied to a chat; unlike BeaconAgent, it has no initials.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.model

data class AssignedAgent(
    val id: String,
    val name: String,
    val image: String? = null
)
