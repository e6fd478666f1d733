/*
 * Hands APK files to the system installer and inspects installed packages. verifyAndStartInstall
 * is the checked path: it confirms the file exists and compares its SHA-256 and signing
 * certificate with the release metadata. Only then does it call installApk, which opens the
 * installer activity. Installation finishes outside this class, so awaitInstalled listens for the
 * package broadcast that reports it. The version and signing queries read PackageManager for the
 * package already on the device.
 */
package com.landario.hub.download

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.landario.hub.data.security.ApkSignatureVerifier
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/**
 * Cài APK qua installer hệ thống (content URI của FileProvider) và đọc trạng thái package đã cài.
 */
class InstallManager(private val context: Context) {

    /** True when the user lets this app ask the system to install packages. */
    fun hasInstallPermission(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system installer on [apkFile] through a FileProvider content URI with a read grant. */
    fun installApk(apkFile: File): InstallResult {
        // A missing file is reported as a package error before any URI is built.
        if (!apkFile.exists()) return InstallResult.Error(InstallError.PackageError("APK not found: ${apkFile.name}"))
        return try {
            // getUriForFile needs a FileProvider with this authority whose configured paths cover
            // the file; otherwise it throws IllegalArgumentException, which becomes UnknownError
            // below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK is required
                // because the context need not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Started only means the installer screen was launched; the user may still cancel, and
            // completion is observed through awaitInstalled.
            InstallResult.Started(intent)
        } catch (_: SecurityException) {
            InstallResult.Error(InstallError.SecurityError)
        } catch (e: Exception) {
            InstallResult.Error(InstallError.UnknownError(e.message ?: "Install failed"))
        }
    }

    /** Suspends until the system reports [apkFile]'s package installed or updated, and returns its name. */
    suspend fun awaitInstalled(apkFile: File): String {
        // The expected package name is read from the archive itself, not from catalog data.
        val pkg = context.packageManager.getPackageArchiveInfo(apkFile.path, 0)?.packageName
        // Only broadcasts that arrive while this flow is collected count, so this must be called
        // before the install completes. first() cancels collection at the first match, which
        // unregisters the receiver.
        return PackageStateObserver(context).observePackageChanges().mapNotNull {
            when (it) {
                is PackageEvent.Installed -> it.packageName
                is PackageEvent.Updated -> it.packageName
                is PackageEvent.Uninstalled -> null
            }
        }.first { it == pkg }
    }

    /** True only when [packageName] is installed with a lower version code than [versionCode]. */
    fun needsUpdate(packageName: String, versionCode: Long): Boolean = try {
        // A package that is not installed yields false; installed 5 against 7 gives true, and 7
        // against 7 gives false.
        getInstalledVersion(packageName).versionCode < versionCode
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** Throws NameNotFoundException when [packageName] is not installed. */
    fun getInstalledVersion(packageName: String): ApkState {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        // The installer is compared with this app's own package name: equal means HUB, any other
        // installer means EXTERNAL, and a lookup that throws means UNKNOWN.
        val source = try {
            @Suppress("DEPRECATION")
            if (context.packageManager.getInstallerPackageName(packageName) == context.packageName) InstallSource.HUB
            else InstallSource.EXTERNAL
        } catch (_: Exception) {
            InstallSource.UNKNOWN
        }
        return ApkState(packageName, PackageInfoCompat.getLongVersionCode(info), info.versionName ?: "", true, installedSource = source)
    }

    /** Checks the file's SHA-256 and signing certificate where [release] gives them, then starts the install. */
    fun verifyAndStartInstall(apkFile: File, release: ReleaseMetadata): InstallVerifyResult {
        if (!apkFile.exists()) return InstallVerifyResult.Failure(InstallFailure.NOT_FOUND, "APK file not found: $apkFile")
        // An empty release hash skips this check; otherwise the lowercase hex digest is compared
        // ignoring case, so an uppercase catalog hash still matches.
        if (release.sha256Hash.isNotEmpty() && !sha256(apkFile).equals(release.sha256Hash, ignoreCase = true)) {
            return InstallVerifyResult.Rejected("SHA-256 mismatch for ${release.packageName}")
        }
        // Runs only after the hash check passed, and is likewise skipped when the release gives no
        // certificate hash; a mismatch returns before the installer opens.
        if (release.signingCertSha256.isNotEmpty() &&
            !ApkSignatureVerifier.verifyApkSignature(context, apkFile.absolutePath, release.signingCertSha256).isValid
        ) {
            return InstallVerifyResult.Rejected("Signing certificate mismatch for ${release.packageName}")
        }
        // Any InstallError from the launch becomes LAUNCH_FAILED, with the error's toString as the
        // message.
        return when (val result = installApk(apkFile)) {
            is InstallResult.Started -> InstallVerifyResult.Started(result.intent)
            is InstallResult.Error -> InstallVerifyResult.Failure(InstallFailure.LAUNCH_FAILED, result.error.toString())
        }
    }

    /** Compares the installed package's first signing certificate with the catalog's SHA-256. */
    fun reconcileWithSigningLineage(packageName: String?, expectedSha256: String?): ReconcileWithSigningResult {
        val installed = try {
            // Takes only the first signature returned and hashes its bytes; a null package name is
            // looked up as an empty name.
            PackageInfoCompat.getSignatures(context.packageManager, packageName ?: "").firstOrNull()
                ?.let { ApkSignatureVerifier.sha256OfCertBytes(it.toByteArray()) }
        } catch (_: PackageManager.NameNotFoundException) {
            // A package that is not found, like an empty signature list, leads to Unknown rather
            // than a lineage verdict.
            null
        } ?: return ReconcileWithSigningResult.Unknown(packageName ?: "")
        // Case is ignored; a null expected hash never matches, so the result is DifferentLineage
        // with an empty expected value.
        return if (installed.equals(expectedSha256, ignoreCase = true)) ReconcileWithSigningResult.SameLineage(installed)
        else ReconcileWithSigningResult.DifferentLineage(installed, expectedSha256 ?: "")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // forEachBlock reads the file in chunks, so the whole APK is never held in memory; only
        // the first read bytes of each buffer are fed in.
        file.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
        // Each byte becomes two lowercase hex digits, negative bytes included: 0x0F gives "0f" and
        // -1 gives "ff", so the digest is always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
