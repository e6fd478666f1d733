package com.landario.hub.security

/**
 * Kết quả revalidation session
 */
sealed class RevalResult {
    /**
     * Session còn hiệu lực, kèm accountId
     */
    data class Success(val accountId: String) : RevalResult()
    
    /**
     * Session hết hạn hoặc không hợp lệ
     */
    data class SessionInvalid(val reason: String) : RevalResult()
}
