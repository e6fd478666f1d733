package com.landario.hub.feature

/**
 * Mô tả gating cho một feature hoặc action.
 *
 * Đây là cấu hình tĩnh — được dùng bởi [FeatureGateEvaluator] để đánh giá
 * xem user có quyền sử dụng feature hay không.
 *
 * @param featureId ID duy nhất của feature/action
 * @param displayName Tên hiển thị
 * @param displayNameRes Resource ID của tên hiển thị
 * @param entitlement Điều kiện cần về quyền (Free / VIP / ModuleOwnership)
 * @param requiresAuth true nếu user cần đã đăng nhập trước (auth check luôn chạy
 *   trước entitlement check)
 */
data class FeatureGate(
    val featureId: String,
    val displayName: String = "",
    val displayNameRes: Int = 0,
    val entitlement: EntitlementRequirement,
    val requiresAuth: Boolean = true
)
