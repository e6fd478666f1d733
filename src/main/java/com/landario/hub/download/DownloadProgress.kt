/*
 * Snapshot of a download's byte counts and speed.
 */
package com.landario.hub.download

/**
 * Tiến trình tải APK.
 */
data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val speedBytesPerSecond: Long = 0,
    val estimatedSecondsRemaining: Long? = null,
) {
    /**
     * Truncated integer percent, e.g. 512 of 2048 bytes gives 25; a non-positive total gives 0.
     */
    val progressPercent: Int
        get() = if (totalBytes > 0) ((bytesDownloaded * 100) / totalBytes).toInt() else 0
}
