package com.landario.hub.feature

/**
 * Kết quả kiểm tra OS + runtime ABI cho một module/plugin.
 *
 * [Incompatible.reason] là message tiếng Việt — UI chỉ việc hiển thị.
 * Sealed class cho exhaustive `when`.
 */
sealed class Incompatibility {
    /**
     * Module/plugin tương thích với runtime hiện tại (API level + ABI).
     * Cũng dùng khi không có thông tin compatibility.
     */
    data object Compatible : Incompatibility()

    /**
     * Module/plugin không tương thích — không khớp ABI của máy, hoặc yêu cầu
     * API level cao hơn API hiện tại.
     *
     * @param reason Message tiếng Việt, hiển thị cho user.
     */
    data class Incompatible(val reason: String) : Incompatibility()
}
