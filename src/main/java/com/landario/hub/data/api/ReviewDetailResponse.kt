/*
 * Describes one review in full: author, state, body and timestamps, with edit and publish
 * permissions defaulting to false.
 */
package com.landario.hub.data.api

data class ReviewDetailResponse(
    val id: String,
    val title: String,
    val appId: String? = null,
    val gameId: String? = null,
    val author: ReviewAuthorDto,
    val state: String,
    val currentRevisionId: String? = null,
    val body: ReviewBody,
    val publishedAt: String? = null,
    val updatedAt: String? = null,
    val canEdit: Boolean = false,
    val canPublish: Boolean = false
)
