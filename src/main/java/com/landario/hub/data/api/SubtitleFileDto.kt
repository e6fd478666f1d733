/*
 * Describes one subtitle file, with its size in bytes and SHA-256 hex digest.
 */
package com.landario.hub.data.api

data class SubtitleFileDto(
    val id: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val mimeType: String,
    val language: String,
)
