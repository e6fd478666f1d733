package com.landario.hub.data.api

/**
 * DTO phản hồi đăng nhập.
 */
data class LoginResponse(
    val sessionToken: String,
    val accountId: String,
    val displayName: String?,
    val email: String,
    val sessionGeneration: Long,
    val expiresAt: String
)
