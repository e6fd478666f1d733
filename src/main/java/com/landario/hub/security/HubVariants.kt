/*
 * Reports the build flavor, which is fixed to dev here, so isHub and launcherHidden are false and
 * isDev is true.
 */
package com.landario.hub.security

/**
 * Build flavor/variant detection
 *
 * Build flavors:
 *   - dev: hiện launcher activity
 *   - hub: ẩn launcher icon
 */
object HubVariants {
    
    const val HUB_PACKAGE_BASE = "com.landario.hub"
    const val FLAVOR_DEV = "dev"
    const val FLAVOR_HUB = "hub"
    
    val currentFlavor: String = FLAVOR_DEV
    
    val isHub: Boolean = currentFlavor == FLAVOR_HUB
    val isDev: Boolean = currentFlavor == FLAVOR_DEV
    
    /**
     * Hub launcher visibility: ẩn icon hub khỏi launcher
     */
    fun launcherHidden(): Boolean = isHub
    
    /**
     * Expected Hub package name
     */
    fun expectedHubPackage(): String {
        // Ignores the flavor and always yields com.landario.hub.dev, the same value as
        // hubPackageName.
        return "$HUB_PACKAGE_BASE.dev"
    }
    
    /**
     * Lấy hub package name cụ thể
     */
    fun hubPackageName(): String {
        return "$HUB_PACKAGE_BASE.dev"
    }
}
