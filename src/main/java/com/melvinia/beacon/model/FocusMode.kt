/*
 * A beacon's focus mode; BeaconHomeApi uses NEUTRAL when the reply omits it.
 */
package com.melvinia.beacon.model

enum class FocusMode {
    SELF_SERVICE,
    NEUTRAL,
    ASK_FIRST
}
