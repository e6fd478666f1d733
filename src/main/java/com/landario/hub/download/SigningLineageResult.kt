package com.landario.hub.download

/**
 * Kết quả kiểm tra Signing Lineage.
 */
sealed class SigningLineageResult {
    /** Cùng developer — chữ ký cert khớp */
    data class SameDeveloper(
        val installedCertFingerprint: String,
        val newCertFingerprint: String
    ) : SigningLineageResult()

    /** Khác developer — chữ ký cert không khớp */
    data class NewDeveloper(
        val installedCertFingerprint: String,
        val catalogCertFingerprint: String
    ) : SigningLineageResult()

    /** Không kiểm tra được */
    data class Unknown(val reason: String) : SigningLineageResult()

    /** Lỗi khi kiểm tra */
    data class Error(val message: String) : SigningLineageResult()
}
