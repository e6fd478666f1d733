/*
 * Wraps the audit entries the backend returns; the list defaults to empty.
 */
package com.landario.hub.data.api

data class AuditResponse(
    val entries: List<AuditEntryDto> = emptyList()
)
