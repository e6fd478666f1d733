package com.landario.hub.download

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.landario.hub.data.repository.InstallRepository
import com.landario.hub.data.security.ApkSignatureVerifier

import java.io.File

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Manages the update flow for Store-managed apps.
 *
 * Key features:
 * - Signing cert lineage check (installed vs new APK cert SHA-256)
 * - Uninstall of the old version, waiting for the removal event before installing
 * - Install of the new APK only through InstallManager's verification
 */
class UpdateManager(
    private val context: Context,
    private val installManager: InstallManager,
    private val packageStateObserver: PackageStateObserver,
    private val installRepository: InstallRepository
) {

    /**
     * Checks for updates for a specific app by comparing local and remote versions.
     */
    suspend fun checkForUpdate(accountId: String, installedPackageName: String): UpdateInfo? {
        val installedInfo: PackageInfo = try {
            context.packageManager.getPackageInfo(installedPackageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return null // App not installed locally
        }

        // Without a versionName there is nothing to compare, so no update is reported.
        val installedVersionName = installedInfo.versionName ?: return null
        // longVersionCode exists from API 28. Older devices use the int versionCode widened to
        // Long.
        val installedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installedInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            installedInfo.versionCode.toLong()
        }

        val latest = installRepository.getLatestRelease(installedPackageName, accountId)
            ?: return null

        // Newer if either the version name is newer or the version code is higher
        val isNewer = isNewerVersion(latest.versionName, installedVersionName) ||
                latest.versionCode > installedVersionCode

        // Either signal alone counts, so a higher versionCode with an equal or lower name is still
        // an update.
        return if (isNewer) {
            UpdateInfo(
                packageName = installedPackageName,
                currentVersion = installedVersionName,
                newVersion = latest.versionName,
                newVersionCode = latest.versionCode,
                newReleaseId = latest.releaseId,
                changelog = latest.changelog
            )
        } else null
    }

    /**
     * Verifies the signing chain of the new APK against the installed package.
     *
     * @param oldPackageName Package name of the installed app
     * @param newApkFile Downloaded new APK file
     * @param catalogInstalledSha256 Catalog SHA-256 for the installed package's signing
     * @param catalogNewReleaseSha256 Expected signing cert SHA-256 of the new release
     * @return SigningLineageResult indicating same developer, new developer, unknown or error
     */
    suspend fun verifySigningLineage(
        oldPackageName: String?,
        newApkFile: File,
        catalogInstalledSha256: String?,
        catalogNewReleaseSha256: String?
    ): SigningLineageResult {
        // Gate 1: reconcile installed signing with catalog
        val reconcileResult = installManager.reconcileWithSigningLineage(
            packageName = oldPackageName,
            expectedSha256 = catalogInstalledSha256
        )

        // Gate 2: New APK must pass signature verification
        val newApkVerification = ApkSignatureVerifier.verifyApkSignature(
            context = context,
            apkPath = newApkFile.absolutePath,
            expectedSha256 = catalogNewReleaseSha256.orEmpty()
        )
        
        // Check if installed APK is signed
        if (reconcileResult is ReconcileWithSigningResult.Unknown) {
            // Both gates have already run. Installed-side results are checked first, so an Unknown
            // or DifferentLineage install is reported even when the new APK is also invalid.
            return SigningLineageResult.Unknown("Installed package signing unknown")
        }
        
        if (reconcileResult is ReconcileWithSigningResult.DifferentLineage) {
            return SigningLineageResult.NewDeveloper(
                installedCertFingerprint = reconcileResult.installedSha256,
                catalogCertFingerprint = reconcileResult.catalogSha256
            )
        }
        
        if (!newApkVerification.isValid) {
            return SigningLineageResult.Error(
                "New APK signature verification failed: ${newApkVerification.failureReason}"
            )
        }
        
        // Compare installed cert fingerprint vs new APK signer fingerprint (explicit cross-check)
        if (reconcileResult is ReconcileWithSigningResult.SameLineage) {
            val installedFp = reconcileResult.installedSha256
            val newFp = newApkVerification.certificateSha256 ?: return SigningLineageResult.Error(
                "New APK cert SHA-256 null after successful verify"
            )
            // Fingerprints are compared ignoring case, so hex in upper and lower case still match.
            return if (installedFp.equals(newFp, ignoreCase = true)) {
                SigningLineageResult.SameDeveloper(
                    installedCertFingerprint = installedFp,
                    newCertFingerprint = newFp
                )
            } else {
                // In this branch catalogCertFingerprint carries the new APK's fingerprint, not a
                // catalog value.
                SigningLineageResult.NewDeveloper(
                    installedCertFingerprint = installedFp,
                    catalogCertFingerprint = newFp
                )
            }
        }
        // Reached only for a reconcile result that is none of Unknown, DifferentLineage or
        // SameLineage.
        return SigningLineageResult.Error(
            "Unexpected installed lineage state: $reconcileResult"
        )
    }
    
    /**
     * Executes the update for a Managed app.
     *
     * Flow order:
     * 1. Verify signing certificate lineage (no signing key change)
     * 2. Start uninstall, wait for the package removal event, then install via InstallManager.
     *
     * @param updateInfo Update metadata
     * @param apkFile Downloaded new APK file
     * @param asset Release with metadata
     * @param catalogInstalledSha256 Expected SHA-256 from catalog for the installed package
     * @return UpdateResult indicating success/failure
     */
    suspend fun performUpdate(
        updateInfo: UpdateInfo,
        apkFile: File,
        asset: ReleaseMetadata,
        catalogInstalledSha256: String?
    ): UpdateResult {
        val packageName = updateInfo.packageName

        // 1. Verify new cert vs installed lineage — mismatch → rejected
        val lineageResult = verifySigningLineage(
            oldPackageName = packageName,
            newApkFile = apkFile,
            catalogInstalledSha256 = catalogInstalledSha256,
            catalogNewReleaseSha256 = asset.signingCertSha256
        )
        // Any outcome other than SameDeveloper returns before uninstall, so the installed app is
        // only removed after the installed and new certs match.
        if (lineageResult is SigningLineageResult.NewDeveloper) {
            return UpdateResult.Rejected(
                "Signing cert changed — possible tampered APK. " +
                "Installed=${lineageResult.installedCertFingerprint.take(16)}..., " +
                "New=${lineageResult.catalogCertFingerprint.take(16)}..."
            )
        }
        if (lineageResult is SigningLineageResult.Error) {
            return UpdateResult.Rejected(
                "Lineage verify error: ${lineageResult.message}"
            )
        }
        if (lineageResult is SigningLineageResult.Unknown) {
            return UpdateResult.Rejected(
                "Cannot verify lineage: ${lineageResult.reason}"
            )
        }

        // 2. Uninstall old version
        val uninstallSuccess = uninstallOld(updateInfo.packageName)
        // Success here only means the system uninstall screen was launched. The user may still
        // cancel, which is why removal is awaited separately.
        if (!uninstallSuccess) return UpdateResult.UninstallFailed

        // 3. Wait for removal confirmation
        val removed = waitForPackageRemoved(packageName, 30000)
        // The 30s window includes the time the user takes to confirm in the uninstall dialog.
        if (!removed) return UpdateResult.Timeout("Uninstall broadcast not received within 30s")

        // 4. Install new version through InstallManager.
        val verifyResult = installManager.verifyAndStartInstall(apkFile, asset)
        // The old version is already gone at this point, so every outcome except Started leaves
        // the package uninstalled.
        return when (verifyResult) {
            is InstallVerifyResult.Started -> UpdateResult.InstallStarted(verifyResult.intent)
            is InstallVerifyResult.Failure -> UpdateResult.InstallFailed(verifyResult.failure, verifyResult.message)
            InstallVerifyResult.Allowed ->
                UpdateResult.Rejected("verifyApk returned Allowed without Started — install not initiated")
            is InstallVerifyResult.Rejected -> UpdateResult.Rejected("verifyApk rejected: ${verifyResult.reason}")
        }
    }
    /**
     * Wait for the package removal event via PackageStateObserver (Flow-based, no busy-wait).
     */
    private suspend fun waitForPackageRemoved(packageName: String?, timeoutMs: Long): Boolean {
        // withTimeoutOrNull yields null on timeout, which maps to false. Only an Uninstalled event
        // for this exact package name ends the wait.
        return withTimeoutOrNull(timeoutMs) {
            packageStateObserver.observePackageChanges()
                .filter { it is PackageEvent.Uninstalled && it.packageName == packageName }
                .first()
            true
        } ?: false
    }

    private fun uninstallOld(packageName: String?): Boolean {
        val intent = Intent(Intent.ACTION_DELETE)
        intent.setData(Uri.parse("package:$packageName"))
        // NEW_TASK is required because this context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to launch, such as no activity handling ACTION_DELETE, is reported as false.
        return try { context.startActivity(intent); true } catch (e: Exception) { false }
    }

    private fun isNewerVersion(new: String, old: String): Boolean {
        // Simple semver comparison logic
        return compareVersionStrings(new, old) > 0
    }

    /**
     * Returns >0 if v1 is newer. Splits on ".", "-", "_" and drops blank pieces. "1.10" vs "1.9"
     * gives 1 because 10 > 9. "1.0.1" vs "1.0" gives 1, since a number beats a missing piece.
     * "1.0" vs "1.0-beta" also gives 1, since a missing piece beats a text piece.
     */
    private fun compareVersionStrings(v1: String, v2: String): Int {
        val parts1 = v1.split(".", "-", "_").filter { it.isNotBlank() }
        val parts2 = v2.split(".", "-", "_").filter { it.isNotBlank() }
        
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            // Pieces that do not fit in Int (or are not digits) become null here and fall through
            // to the string branch below.
            val p1 = parts1.getOrNull(i)?.toIntOrNull()
            val p2 = parts2.getOrNull(i)?.toIntOrNull()
            
            if (p1 != null && p2 != null) {
                if (p1 != p2) return p1.compareTo(p2)
            } else {
                // Non-numeric part, compare as string
                if (p1 != null) return 1
                // A numeric piece always ranks above a text or missing piece at the same position.
                if (p2 != null) return -1
                val s1 = parts1.getOrNull(i) ?: return 1
                val s2 = parts2.getOrNull(i) ?: return -1
                // Text pieces compare lexically and case-sensitively, so "rc" > "beta".
                if (s1 != s2) return s1.compareTo(s2)
            }
        }
        return 0
    }
}
