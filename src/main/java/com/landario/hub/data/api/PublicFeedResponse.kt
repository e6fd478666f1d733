package com.landario.hub.data.api

/**
 * Phản hồi một trang public feed.
 */
data class PublicFeedResponse(
    val entries: List<ReviewSummaryDto> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val total: Int = 0
)
