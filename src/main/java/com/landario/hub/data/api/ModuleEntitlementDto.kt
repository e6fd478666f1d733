/*
 * An entitlement record in which only type is required; the module id and both timestamps default
 * to null.
 */
package com.landario.hub.data.api

data class ModuleEntitlementDto(
    val type: String,
    val moduleId: String? = null,
    val grantedAt: String? = null,
    val expiresAt: String? = null
)
