/*
 * Immutable value for one game entry: identity, text, cover, publisher, pricing and review flags,
 * module, install and capability states, visibility.
 */
package com.landario.hub.model

import com.landario.hub.data.model.ItemCapabilityState

/**
 * Callers must pass id, name, description, isFree and isVip; every other field has a default.
 */
data class GameItem(
    val id: String,
    val name: String,
    val description: String,
    val coverResId: Int? = null,
    val publisherName: String = "",
    val isFree: Boolean,
    val isVip: Boolean,
    val hasVipFeatures: Boolean = false,
    val hasReview: Boolean = false,
    val moduleStatus: ModuleStatus = ModuleStatus.NO_MODULE,
    val installStatus: InstallStatus = InstallStatus.NOT_INSTALLED,
    val capabilityState: ItemCapabilityState = ItemCapabilityState.RESOLVED,
    val capabilityReason: String? = null,
    val isHidden: Boolean = false,
    val isWithdrawn: Boolean = false
)
