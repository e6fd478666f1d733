/*
 * Holds one audit log entry; id, accountId, action and occurredAt are required, the rest default
 * to null.
 */
package com.landario.hub.data.api

data class AuditEntryDto(
    val id: String,
    val accountId: String,
    val action: String,
    val type: String? = null,
    val moduleId: String? = null,
    val actorId: String? = null,
    val reason: String? = null,
    val source: String? = null,
    val occurredAt: String,
    val metadata: Map<String, Any>? = null
)
