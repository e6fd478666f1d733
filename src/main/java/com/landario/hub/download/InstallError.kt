/*
 * Install failures as sealed cases; only the package and unknown errors carry a message, and the
 * rest are single objects.
 */
package com.landario.hub.download

/**
 * Lỗi khi cài APK, hiển thị bởi DownloadButton.
 */
sealed class InstallError {
    object PermissionDenied : InstallError()
    object InsufficientStorage : InstallError()
    data class PackageError(val message: String) : InstallError()
    object SecurityError : InstallError()
    object UserCancelled : InstallError()
    data class UnknownError(val message: String) : InstallError()
}
