package com.landario.hub.download

/**
 * Download progress state
 */
sealed class DownloadState {
    /** Initial state */
    object Idle : DownloadState()
    
    /** Checking authorization */
    object CheckingPermissions : DownloadState()
    
    /** Downloading with progress */
    data class Downloading(
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val canCancel: Boolean = true
    ) : DownloadState()
    
    /** Verifying integrity */
    data class Verifying(
        val message: String = "Đang xác minh file..."
    ) : DownloadState()
    
    /** Download complete, ready to install */
    data class ReadyToInstall(
        val filePath: String
    ) : DownloadState()
    
    /** Error occurred */
    data class Error(
        val error: DownloadError
    ) : DownloadState()
}
