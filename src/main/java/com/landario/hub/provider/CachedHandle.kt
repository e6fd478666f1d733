/*
 * Immutable handle record binding content and account, with scope, revoked flag, and expiry as
 * epoch milliseconds and text.
 */
package com.landario.hub.provider

data class CachedHandle(
    val handleId: String,
    val contentId: String,
    val accountId: String,
    val scope: String,
    val revoked: Boolean,
    val expiresAtEpochMs: Long,
    val expiresAt: String,
)
