/*
 * Describes an issued content handle: its owning account, granted scope and permissions, expiry,
 * content URI and lifetime.
 */
package com.landario.hub.data.api

data class ContentHandleResponseDto(
    val handleId: String,
    val accountId: String,
    val contentId: String,
    val releaseId: String,
    val scope: String,
    val permissions: String,
    val expiresAt: String,
    val contentUri: String,
    val ttlMs: Long
)
