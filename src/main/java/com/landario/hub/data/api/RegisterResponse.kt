/*
 * Carries the newly registered account's fields plus a challengeId; only displayName may be null.
 */
package com.landario.hub.data.api

data class RegisterResponse(
    val accountId: String,
    val email: String,
    val displayName: String?,
    val state: String,
    val createdAt: String,
    val challengeId: String,
)
