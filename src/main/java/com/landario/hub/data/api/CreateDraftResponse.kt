package com.landario.hub.data.api

/**
 * Response DTO for creating a review draft.
 */
data class CreateDraftResponse(
    val id: String,
    val state: String = "DRAFT",
    val createdAt: String
)
