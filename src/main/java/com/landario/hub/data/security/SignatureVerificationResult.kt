/*
 * Outcome of a certificate check; ApkSignatureVerifier sets failureReason exactly when isValid is
 * false.
 */
package com.landario.hub.data.security

data class SignatureVerificationResult(
    val isValid: Boolean,
    val certificateSha256: String?,
    val failureReason: VerificationFailure?
)
