/*
 * Declares an unchecked exception that carries only a message.
 */
package com.melvinia.beacon

class BeaconException(message: String) : RuntimeException(message)
