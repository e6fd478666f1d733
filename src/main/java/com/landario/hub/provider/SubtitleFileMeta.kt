/*
 * Holds a subtitle file's name, byte size, MIME type and storage path.
 */
package com.landario.hub.provider

data class SubtitleFileMeta(
  val name: String,
  val sizeBytes: Long,
  val mimeType: String,
  val storagePath: String
)
