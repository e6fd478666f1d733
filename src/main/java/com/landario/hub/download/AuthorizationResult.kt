package com.landario.hub.download

/**
 * Kết quả kiểm tra ủy quyền tải file.
 */
sealed class AuthorizationResult {
    /** Cho phép tải */
    object Allowed : AuthorizationResult()

    /** Từ chối tải — kèm lý do phục vụ hiển thị UI */
    data class Denied(val reason: DenialReason) : AuthorizationResult()
}
