/*
 * Decides whether an incoming Intent comes from an expected app through a chain of checks. It
 * first reads the caller package named in an extra, then confirms that package belongs to the
 * calling uid reported by Binder. If an expected hash is given, it also compares the SHA-256 of
 * the package's signing certificate, read from PackageManager. Any mismatch, missing value or
 * exception returns false at once, so true comes back only after every applicable check passes.
 * verifyCaller is a separate membership test on a set of certificate hashes.
 */
package com.landario.hub.security

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import java.security.MessageDigest

/**
 * RogueIntentDetector — Chống Intent giả mạo từ app ngoài đến Hub activity.
 *
 * Kiểm tra 2 lớp:
 *  1. CALLER_PACKAGE phải trùng với tên gói mong đợi và thuộc uid thật của bên gọi
 *  2. CERT_SHA256 (nếu có) phải khớp với SHA256 cert thực tế của CALLER_PACKAGE
 *     — lấy từ PackageManager runtime, không tin dữ liệu trong Intent.
 */
object RogueIntentDetector {

    // Tên các Intent extra
    const val EXTRA_CERT_SHA256 = "com.landario.hub.CERT_SHA256"
    const val EXTRA_CALLER_PACKAGE = "com.landario.hub.CALLER_PACKAGE"

    /**
     * Kiểm tra caller có hợp lệ không.
     *
     * @param context     Application context để gọi PackageManager
     * @param intent      Intent nhận vào
     * @param expectedPackageName  Tên gói mong đợi
     * @param expectedCertSha256  SHA256 cert hex của gói gọi.
     *   Nếu null: chỉ kiểm tra tên gói (không khuyên dùng ở production).
     * @return true nếu intent đến từ source hợp lệ.
     */
    fun isTrustedCaller(
        context: Context,
        intent: Intent,
        expectedPackageName: String,
        expectedCertSha256: String? = null,
    ): Boolean {
        val callerPkg = intent.getStringExtra(EXTRA_CALLER_PACKAGE)
            ?: return false   // Không có extra cần thiết → từ chối

        // This is an exact, case-sensitive match against the expected package name.
        if (callerPkg != expectedPackageName) return false
        // Gói trong extra phải là gói thật của bên gọi (uid do hệ thống báo), không tin Intent
        if (context.packageManager.getPackagesForUid(Binder.getCallingUid())?.contains(callerPkg) != true) return false

        // Nếu cung cấp cert, đối chiếu với cert thực của gói qua PackageManager
        if (expectedCertSha256 != null) {
            val pm = context.packageManager
            val pkgInfo: PackageInfo? = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // API 28 and above request GET_SIGNING_CERTIFICATES, while older releases fall
                    // back to GET_SIGNATURES; the matching field is read below with the same
                    // version split.
                    pm.getPackageInfo(callerPkg, PackageManager.GET_SIGNING_CERTIFICATES)
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(callerPkg, PackageManager.GET_SIGNATURES)
                }
            } catch (e: Exception) {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that case ends here.
                return false  // Gói không tìm thấy → từ chối
            }
            if (pkgInfo == null) return false

            // Lấy cert DER bytes — API 28+ dùng signingInfo, API cũ dùng deprecated signatures
            val certBytes: ByteArray = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val si = pkgInfo.signingInfo ?: return false
                    // A multi-signer APK uses its current content signers, and any other APK uses
                    // its signing history. In both cases only the first certificate is hashed, so
                    // expectedCertSha256 must be that certificate's hash.
                    val sigs = if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
                    if (sigs.isNullOrEmpty()) return false
                    sigs[0].toByteArray()
                } else {
                    @Suppress("DEPRECATION")
                    val sigs = pkgInfo.signatures ?: return false
                    if (sigs.isEmpty()) return false
                    sigs[0].toByteArray()
                }
            } catch (e: Exception) {
                return false
            }

            // SHA256 của cert dưới dạng hex thường
            val actualSha256 = try {
                // Each byte becomes two lowercase hex digits (byte 0x0A becomes 0a), giving 64
                // characters with no separators.
                MessageDigest.getInstance("SHA-256")
                    .digest(certBytes)
                    .joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                return false
            }

            // So sánh không phân biệt hoa/thường (fingerprint có thể format khác nhau)
            if (!actualSha256.equals(expectedCertSha256, ignoreCase = true)) {
                return false  // Cert không khớp → có thể là giả mạo
            }
        }

        return true
    }

    /**
     * Kiểm tra cert của caller có thuộc whitelist không.
     */
    fun verifyCaller(
        callerPackageName: String,
        callerCertSha256: String,
        trustedCallerCertSha256: Set<String>
    ): Boolean {
        // This is a plain set lookup: the hash must appear exactly, with the same letter case, and
        // callerPackageName has no effect on the result.
        return trustedCallerCertSha256.contains(callerCertSha256)
    }
}
