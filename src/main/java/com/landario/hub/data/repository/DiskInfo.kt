/*
 * Holds three usage figures and formats the two byte counts for display.
 */
package com.landario.hub.data.repository

import java.util.Locale

/** Disk usage of the hub: its cache, the APKs it installed and its private storage. */
data class DiskInfo(
    val cacheBytes: Long,
    val installedApkCount: Int,
    val totalAppsBytes: Long,
) {
    fun formatCacheSize(): String = formatMegabytes(cacheBytes)

    fun formatPrivateSize(): String = formatMegabytes(totalAppsBytes)

    /**
     * Divides by 1024 squared and keeps one decimal, with Locale.US fixing the decimal point;
     * 1,572,864 bytes gives "1.5 MB".
     */
    private fun formatMegabytes(bytes: Long): String =
        String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
