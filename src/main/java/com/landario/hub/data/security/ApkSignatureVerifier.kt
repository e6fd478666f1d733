/*
 * Checks that an APK file's signing certificate matches an expected SHA-256 fingerprint.
 * verifyApkSignature asks the swappable provider for the archive's PackageInfo, using signing
 * flags that fit the platform level. It then picks a signer array, hashes the first certificate's
 * encoded bytes and compares the hex digest with the expected value, ignoring case. Each early
 * exit maps to its own VerificationFailure. The computed fingerprint is returned whenever hashing
 * ran, even on a mismatch.
 */
package com.landario.hub.data.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

object ApkSignatureVerifier {

    // Replaceable source of the archive's PackageInfo; yields null when the APK cannot be parsed.
    @Volatile
    internal var archiveInfoProvider: (Context, String, Int) -> PackageInfo? = { ctx, path, flags ->
        try { ctx.packageManager.getPackageArchiveInfo(path, flags) }
        catch (e: Exception) { null }
    }

    /**
     * Gives the lowercase hex of the digest, two characters per byte, so the output is always 64
     * characters long; for example, byte 0x0a becomes "0a".
     */
    fun sha256OfCertBytes(certBytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(certBytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * These flags must agree with extractSignatures: the API 28 flag fills signingInfo, and the
     * older flag fills signatures.
     */
    private fun signingFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
    }

    private fun extractSignatures(info: PackageInfo): Array<Signature>? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo ?: return null
            // With several signers, the current signer set is used; with one signer, the
            // certificate history is used. Either way, the check below fingerprints only entry 0
            // of the chosen array.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
    }

    fun verifyApkSignature(context: Context, apkPath: String, expectedSha256: String): SignatureVerificationResult {
        val flags = signingFlags()
        val info = archiveInfoProvider(context, apkPath, flags)
            ?: return SignatureVerificationResult(false, null, VerificationFailure.SIGNATURE_EXTRACTION_FAILED)

        val signatures = extractSignatures(info)
        // Covers both a null array and an empty one, so indexing entry 0 below cannot go out of
        // bounds.
        if (signatures.isNullOrEmpty()) {
            return SignatureVerificationResult(false, null, VerificationFailure.NO_SIGNATURES_FOUND)
        }

        // Any exception while encoding the first certificate is reported as INVALID_ALGORITHM.
        val certBytes = try {
            signatures[0].toByteArray()
        } catch (e: Exception) {
            return SignatureVerificationResult(false, null, VerificationFailure.INVALID_ALGORITHM)
        }

        val actualSha256 = sha256OfCertBytes(certBytes)
        // The comparison ignores case, so an uppercase expected value still matches. An expected
        // value with separators such as colons never matches.
        val matches = actualSha256.equals(expectedSha256, ignoreCase = true)

        return SignatureVerificationResult(
            isValid = matches,
            certificateSha256 = actualSha256,
            failureReason = if (!matches) VerificationFailure.SIGNATURE_MISMATCH else null
        )
    }
}
