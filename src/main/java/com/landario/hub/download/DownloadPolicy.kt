package com.landario.hub.download

/**
 * Chính sách tải APK.
 */
data class DownloadPolicy(
    val requiresAuth: Boolean = true,
    val requiresEntitlement: Boolean = true,
    val cooldownSeconds: Int = 0,
    val maxRetries: Int = 3,
)
