package com.landario.hub.data.api

/**
 * Grant history event DTO.
 */
data class GrantEventDto(
    val id: String,
    val action: String,
    val type: String? = null,
    val moduleId: String? = null,
    val actorId: String? = null,
    val reason: String? = null,
    val source: String? = null,
    val occurredAt: String,
    val expiresAt: String? = null
)
