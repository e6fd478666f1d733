package com.landario.hub.download

/**
 * Dữ liệu cập nhật khả dụng.
 */
data class UpdateInfo(
    val packageName: String,
    val currentVersion: String,
    val newVersion: String,
    val newVersionCode: Long,
    val newReleaseId: String,
    val changelog: String? = null
)
