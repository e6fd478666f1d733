/*
 * Immutable value for one catalog entry: identity, text, pricing flags, category, install and
 * capability states, package details and visibility.
 */
package com.landario.hub.model

import com.landario.hub.data.model.ItemCapabilityState

/**
 * Only id, name, description, isFree, isVip and category lack defaults and must be passed.
 */
data class AppItem(
    val id: String,
    val name: String,
    val description: String,
    val iconResId: Int? = null,
    val isFree: Boolean,
    val isVip: Boolean,
    val hasVipFeatures: Boolean = false,
    val category: ItemCategory,
    val installStatus: InstallStatus = InstallStatus.NOT_INSTALLED,
    val capabilityState: ItemCapabilityState = ItemCapabilityState.RESOLVED,
    val capabilityReason: String? = null,
    val packageName: String = "",
    val version: String = "1.0.0",
    val isHidden: Boolean = false,
    val isWithdrawn: Boolean = false,
    val contentId: String? = null,
    val releaseId: String? = null
)
