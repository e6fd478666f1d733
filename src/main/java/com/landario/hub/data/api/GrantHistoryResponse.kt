package com.landario.hub.data.api

/**
 * A page of grant history events; nextBefore is the cursor for the next page, if any.
 */
data class GrantHistoryResponse(
    val events: List<GrantEventDto> = emptyList(),
    val nextBefore: String? = null
)
