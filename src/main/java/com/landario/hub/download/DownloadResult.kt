/*
 * Four outcomes: every segment done with their count, a failure with message and code, one segment
 * failed by index, or cancellation.
 */
package com.landario.hub.download

/**
 * Kết quả của DownloadRepository.applyPartialUpdate.
 */
sealed class DownloadResult {
    data class Success(val totalSegments: Int) : DownloadResult()
    data class Failed(val message: String, val errorCode: String) : DownloadResult()
    data class SegmentFailed(val segmentIndex: Int, val errorCode: String) : DownloadResult()
    object Cancelled : DownloadResult()
}
