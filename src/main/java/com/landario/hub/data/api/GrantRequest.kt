package com.landario.hub.data.api

/**
 * Request body for an entitlement grant.
 */
data class GrantRequest(
    val accountId:      String?,
    val type:           String,
    val moduleId:       String? = null,
    val reason:         String,
    val expiresAt:      String? = null,
    val idempotencyKey: String,
    val actor:          String,
    val source:         String = "OPERATOR_DEMO"
)
