/*
 * Holds a subtitle file listing for one content and release, with an ok flag and a count.
 */
package com.landario.hub.data.api

data class SubtitleFilesResponseDto(
    val ok: Boolean,
    val contentId: String,
    val releaseId: String,
    val count: Int,
    val files: List<SubtitleFileDto>,
)
