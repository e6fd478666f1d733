package com.landario.hub.download

/**
 * Kết quả đối chiếu signing lineage của app đã cài với catalog.
 */
sealed class ReconcileWithSigningResult {
    /** App vẫn cài, cùng cert với catalog. */
    data class SameLineage(val installedSha256: String) : ReconcileWithSigningResult()

    /** App vẫn cài nhưng cert KHÁC catalog. */
    data class DifferentLineage(
        val installedSha256: String,
        val catalogSha256: String
    ) : ReconcileWithSigningResult()

    /**
     * Unknown holds only the package name and no SHA-256 digest, so callers have no certificate to
     * compare.
     */
    data class Unknown(val packageName: String) : ReconcileWithSigningResult()
}
