/*
 * Reasons an APK certificate check fails, as reported by ApkSignatureVerifier.
 */
package com.landario.hub.data.security

enum class VerificationFailure {
    SIGNATURE_MISMATCH,
    SIGNATURE_EXTRACTION_FAILED,
    NO_SIGNATURES_FOUND,
    INVALID_ALGORITHM
}
