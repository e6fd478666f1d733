/*
 * Started keeps the exact intent passed to startActivity; Error wraps the InstallError that
 * stopped it.
 */
package com.landario.hub.download

import android.content.Intent

/**
 * Kết quả của InstallManager.installApk: installer hệ thống đã được mở, hoặc lỗi.
 */
sealed class InstallResult {
    data class Started(val intent: Intent) : InstallResult()
    data class Error(val error: InstallError) : InstallResult()
}
