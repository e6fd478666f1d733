/*
 * Requests a content handle; by default it asks for read access for 1800000 ms, which is thirty
 * minutes.
 */
package com.landario.hub.data.api

data class ContentHandleRequestDto(
    val contentId: String,
    val releaseId: String,
    val scope: String = "content",
    val permissions: String = "read",
    val ttlMs: Long = 1800000L
)
