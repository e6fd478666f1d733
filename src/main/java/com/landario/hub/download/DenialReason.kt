package com.landario.hub.download

/**
 * Lý do từ chối tải APK — dùng để hiển thị UI phục vụ.
 */
enum class DenialReason {
    /** User chưa đăng nhập */
    NOT_LOGGED_IN,
    /** User không có quyền tải file */
    NO_ENTITLEMENT,
    /** Vi phạm chính sách tải */
    POLICY_VIOLATION,
    /** Không có kết nối mạng */
    NO_NETWORK,
    /** Không đủ dung lượng lưu trữ */
    INSUFFICIENT_STORAGE,
    /** Bị giới hạn tần suất tải */
    RATE_LIMITED;

    /** Thời gian retry gợi ý theo lý do */
    fun retryAfterSeconds() = when (this) {
        // Only RATE_LIMITED suggests waiting (300 seconds); every other reason returns 0, so
        // callers can treat 0 as no suggested delay.
        RATE_LIMITED -> DEFAULT_RETRY_SECONDS
        else -> 0
    }

    companion object {
        /** Thời gian retry mặc định cho rate limited (giây) */
        const val DEFAULT_RETRY_SECONDS = 300
    }
}
