package com.landario.hub.ui.components

/**
 * Three-state VIP presentation.
 */
sealed class VipStatusState {
    /** No paid subscription. */
    object Free : VipStatusState()

    /** Active paid subscription, with its expiry date formatted for display, or null with no expiry. */
    data class VipActive(val expiresAtDisplay: String?) : VipStatusState()

    /** Expired paid subscription, with its expiry date formatted for display. */
    data class VipExpired(val expiredAtDisplay: String) : VipStatusState()
}
