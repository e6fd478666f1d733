/*
 * Holds a review author's id, with display name and role null when absent.
 */
package com.landario.hub.data.api

data class ReviewAuthorDto(
    val id: String,
    val displayName: String? = null,
    val role: String? = null
)
