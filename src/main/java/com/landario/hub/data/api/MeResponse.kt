package com.landario.hub.data.api

/**
 * DTO thông tin tài khoản hiện tại.
 */
data class MeResponse(
    val accountId: String,
    val email: String,
    val displayName: String?,
    val role: String,
    val state: String,
    val sessionGeneration: Long,
    val expiresAt: String
)
