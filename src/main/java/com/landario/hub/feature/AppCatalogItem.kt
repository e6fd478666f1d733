package com.landario.hub.feature

import com.landario.hub.model.InstallStatus

/**
 * The UI/domain representation of a single catalogued app. This combines data from the catalog
 * manifest with the computed install status for the current device.
 */
data class AppCatalogItem(
    val appId: String,
    val name: String,
    val packageName: String,
    val iconUrl: String = "",
    val features: List<FeatureGate>,
    val installStatus: InstallStatus = InstallStatus.NOT_INSTALLED,
    val isHidden: Boolean = false,
    val isWithdrawn: Boolean = false,
)
