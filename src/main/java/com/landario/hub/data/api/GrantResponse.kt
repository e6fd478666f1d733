package com.landario.hub.data.api

/**
 * Response to an entitlement grant.
 */
data class GrantResponse(
    val ok:             Boolean = false,
    val granted:        Boolean = false,
    val idempotent:     Boolean = false,
    val idempotencyKey: String? = null,
    val entitlementId:  String? = null,
    val replayed:       Boolean = false
)
