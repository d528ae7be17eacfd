/*
 * Three author kinds for chat data: customer, agent or system.
 */
package com.melvinia.beacon.internal.data.remote.chat

enum class AuthorType {
    CUSTOMER,
    AGENT,
    SYSTEM
}
