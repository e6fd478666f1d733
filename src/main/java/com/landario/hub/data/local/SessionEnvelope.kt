/*
 * Holds the session fields that SecureSessionStorage serializes to JSON. fromLogin copies the six
 * matching fields one-to-one from a LoginResponse. Adding a stored field therefore means extending
 * both the constructor and this mapping.
 */
package com.landario.hub.data.local

import com.landario.hub.data.api.LoginResponse

data class SessionEnvelope(
    val sessionToken: String,
    val accountId: String,
    val displayName: String?,
    val email: String,
    val sessionGeneration: Long,
    val expiresAt: String,
) {
    companion object {
        fun fromLogin(login: LoginResponse): SessionEnvelope =
            SessionEnvelope(
                sessionToken = login.sessionToken,
                accountId = login.accountId,
                displayName = login.displayName,
                email = login.email,
                sessionGeneration = login.sessionGeneration,
                expiresAt = login.expiresAt,
            )
    }
}
