/*
 * Holds one review summary as an immutable data class.
 */
package com.landario.hub.data.api

/**
 * Only id and title are required; assets defaults to an empty list and the other fields to null.
 */
data class ReviewSummaryDto(
    val id: String,
    val title: String,
    val appId: String? = null,
    val gameId: String? = null,
    val author: String? = null,
    val publishedAt: String? = null,
    val updatedAt: String? = null,
    val excerpt: String? = null,
    val assets: List<String> = emptyList(),
    val kind: String? = null,
)
