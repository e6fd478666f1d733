package com.landario.hub.data.api

/**
 * DTO phản hồi đăng xuất.
 */
data class LogoutResponse(
    val ok: Boolean
)
