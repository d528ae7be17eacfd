/*
 * An agent as listed in chat transcripts and headers; image alone may be null.
 */
package com.melvinia.beacon.internal.domain.model

data class BeaconAgent(
    val id: String,
    val name: String,
    val initials: String,
    val image: String? = null
)
