package com.landario.hub.data

import com.landario.hub.feature.AppCatalogItem
import com.landario.hub.feature.EntitlementRequirement
import com.landario.hub.feature.FeatureGate
import com.landario.hub.model.InstallStatus

/**
 * Builds feature gates on the client side.
 * Each app gets a default basic feature, plus a VIP feature when applicable.
 */
object FeatureGates {

    /**
     * Returns one or two gates, base always first. For example, ("x", false, true) gives ids
     * "x.base" and "x.vip_premium".
     */
    fun featuresFor(appId: String, isVip: Boolean, hasVipFeatures: Boolean): List<FeatureGate> {
        val features = mutableListOf<FeatureGate>()

        // Every app gets a basic feature
        features.add(
            FeatureGate(
                featureId = "$appId.base",
                displayName = "Mở ứng dụng",
                entitlement = EntitlementRequirement.Free
            )
        )

        // VIP-only features
        if (isVip || hasVipFeatures) {
            // Either flag alone is enough to add the VIP gate.
            features.add(
                FeatureGate(
                    featureId = "$appId.vip_premium",
                    displayName = "Tính năng VIP nâng cao",
                    entitlement = EntitlementRequirement.Vip
                )
            )
        }

        return features
    }

    fun toCatalogItem(
        appId: String,
        name: String,
        packageName: String,
        isVip: Boolean,
        hasVipFeatures: Boolean,
        installStatus: InstallStatus = InstallStatus.NOT_INSTALLED,
        isHidden: Boolean = false,
        isWithdrawn: Boolean = false
    ): AppCatalogItem {
        // The gates are rebuilt from the flags on every call.
        return AppCatalogItem(
            appId = appId,
            name = name,
            packageName = packageName,
            features = featuresFor(appId, isVip, hasVipFeatures),
            installStatus = installStatus,
            isHidden = isHidden,
            isWithdrawn = isWithdrawn
        )
    }
}
