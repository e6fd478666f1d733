/*
 * Holds the ID, update time and revision ID of a draft, all kept as plain strings.
 */
package com.landario.hub.data.api

data class UpdateDraftResponse(val id: String, val updatedAt: String, val revisionId: String)
