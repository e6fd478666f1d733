/*
 * Represents each way an APK download can fail as a sealed variant carrying that case's detail.
 */
package com.landario.hub.download

/**
 * Lỗi khi tải APK.
 */
sealed class DownloadError {
    data class NetworkError(val message: String) : DownloadError()
    data class StorageError(val requiredMB: Long) : DownloadError()
    data class IntegrityError(val failure: IntegrityFailure) : DownloadError()
    /**
     * Reuses DenialReason, so RATE_LIMITED still yields its retryAfterSeconds hint.
     */
    data class AuthorizationError(val reason: DenialReason) : DownloadError()
    data class ServerError(val code: Int, val message: String) : DownloadError()
    data class UnknownError(val message: String) : DownloadError()
}
