package com.landario.hub.feature

/**
 * Kết quả đánh giá gate cho một feature/action.
 * Sealed class cho exhaustive `when` trong UI.
 */
sealed class FeatureGateResult {
    /** User có quyền sử dụng feature. */
    object Unlocked : FeatureGateResult()

    /**
     * User chưa có quyền.
     *
     * @param reason Lý do bị khóa
     */
    data class Locked(val reason: Reason) : FeatureGateResult()
}
