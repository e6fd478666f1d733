/*
 * Describes a request to revoke one entitlement, with the reason and actor given.
 */
package com.landario.hub.data.api

/**
 * If not supplied, source defaults to OPERATOR_DEMO.
 */
data class RevokeRequest(
    val entitlementId: String,
    val accountId: String? = null,
    val reason: String,
    val idempotencyKey: String? = null,
    val actor: String,
    val source: String = "OPERATOR_DEMO"
)
