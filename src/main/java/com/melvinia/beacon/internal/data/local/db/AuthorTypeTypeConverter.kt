/*
 * Converts AuthorType to and from its constant name, and unknown names throw.
 */
package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.AuthorType

class AuthorTypeTypeConverter {

    fun toAuthorType(value: String): AuthorType {
        return AuthorType.valueOf(value)
    }

    fun fromAuthorType(value: AuthorType): String {
        return value.name
    }
}
