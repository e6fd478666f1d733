package com.landario.hub.download

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.landario.hub.data.repository.InstallRepository
import com.landario.hub.data.security.ApkPackageInspector
import com.landario.hub.data.security.ApkSignatureVerifier
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

class DownloadRepository(private val context: Context) {

    /**
     * The directory is created on first access and reused for every download.
     */
    private val downloadDir: File by lazy {
        File(context.getExternalFilesDir(null), "downloads").also { it.mkdirs() }
    }

    // In-memory store of completed download jobs for install handoff.
    // Keyed by jobId. Cleared on process restart.
    data class LocalJob(
        val jobId: String,
        val accountId: String,
        val releaseId: String,
        val packageName: String,
        val storagePath: String
    )

    /**
     * This map is shared across coroutines. Registering a jobId that is already present replaces
     * the earlier job, and nothing here removes entries.
     */
    private val localJobCache: ConcurrentHashMap<String, LocalJob> = ConcurrentHashMap()

    /**
     * Register a completed download job so it can be installed later via
     * installDownloadedAsset(), without re-downloading.
     */
    fun registerLocalJob(job: LocalJob) {
        localJobCache[job.jobId] = job
    }

    /**
     * Evaluates if a user is allowed to access/download an asset based on entitlements.
     */
    suspend fun checkAuthorization(appId: String, isLoggedIn: Boolean): AuthorizationResult {
        // Simulate network check for entitlement status.
        delay(300)
        
        // Login is checked before network, so a logged-out user always gets NOT_LOGGED_IN.
        if (!isLoggedIn) {
            return AuthorizationResult.Denied(DenialReason.NOT_LOGGED_IN)
        }
        
        if (!isNetworkAvailable()) {
            return AuthorizationResult.Denied(DenialReason.NO_NETWORK)
        }

        // Mock check: only known free apps are entitled
        val hasEntitlement = when (appId) {
            "app_translate_free", "app_reader" -> true
            "app_premium_ocr", "app_auto_translate" -> false // Simulated missing entitlement for premium items
            else -> false
        }

        return if (hasEntitlement) {
            AuthorizationResult.Allowed
        } else {
            AuthorizationResult.Denied(DenialReason.NO_ENTITLEMENT)
        }
    }

    /**
     * Simulates downloading the APK and saves mock content to local storage.
     * A leftover .part file is used as the resume point and deleted upon completion.
     */
    suspend fun downloadApk(
        release: ReleaseMetadata,
        onProgress: (DownloadProgress) -> Unit
    ): Result<File> {
        return try {
            // Files are keyed by appId and versionCode, so each release version has its own target
            // and .part file.
            val targetFile = File(downloadDir, "${release.appId}_${release.versionCode}.apk")
            val tempFile = File(downloadDir, "${release.appId}_${release.versionCode}.apk.part")

            // For simplicity in mock, we always overwrite or resume.
            
            var downloaded = if (tempFile.exists()) tempFile.length() else 0L
            val totalSize = release.sizeBytes

            // Simulate download if size > downloaded
            if (downloaded < totalSize) {
                // The download advances in about 20 steps. For example, 1000 bytes gives steps of
                // 50 and 20 progress callbacks, while 15 bytes gives steps of 1 and 15 callbacks.
                val stepSize = (totalSize / 20).coerceAtLeast(1L)
                delay(100)
                
                while (downloaded < totalSize) {
                    // The last step is clamped so the final progress report equals totalBytes
                    // exactly.
                    val advance = stepSize.coerceAtMost(totalSize - downloaded)
                    downloaded += advance
                    
                    onProgress(
                        DownloadProgress(
                            bytesDownloaded = downloaded,
                            totalBytes = totalSize
                        )
                    )

                    if (downloaded >= totalSize) break
                    
                    delay(100)
                }
            }

            // Write mock APK bytes
            targetFile.writeBytes(generateMockApkBytes(release))
            
            // The .part file is removed only after the target has been written, so a failed write
            // leaves the resume point in place.
            if (tempFile.exists()) {
                tempFile.delete()
            }

            Result.success(targetFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun cancelDownload(appId: String) {
        val partName = Regex(Regex.escape(appId) + "_\\d+\\.apk\\.part")
        downloadDir.listFiles { f -> partName.matches(f.name) }?.forEach { it.delete() }
    }

    /**
     * Verifies integrity and compatibility before allowing installation.
     */
    fun verifyIntegrity(
        file: File,
        release: ReleaseMetadata,
        deviceInfo: DeviceAbi
    ): IntegrityCheckResult {
        // 1. Size Check
        if (file.length() != release.sizeBytes) {
            return IntegrityCheckResult.Invalid(IntegrityFailure.SIZE_MISMATCH)
        }

        // 2. Hash Check
        val actualHash = computeSha256(file)
        // The comparison is exact, so the expected hash must be 64 lowercase hex characters to
        // match computeSha256.
        if (actualHash != release.sha256Hash) {
            return IntegrityCheckResult.Invalid(IntegrityFailure.HASH_MISMATCH)
        }

        // 3. Package Name Check
        // Uses APK package inspection; falls back to a filename check.
        val inspection = ApkPackageInspector.inspectApk(context, file.absolutePath)
        if (inspection.packageName != null) {
            if (inspection.packageName != release.packageName) {
                return IntegrityCheckResult.Invalid(IntegrityFailure.PACKAGE_NAME_MISMATCH)
            }
        } else {
            // Fallback: the APK could not be parsed (mock or corrupt file).
            // Retain filename check only as a soft fallback.
            val expectedFileNameSuffix = release.packageName.split(".").last()
            if (!file.name.contains(expectedFileNameSuffix)) {
                return IntegrityCheckResult.Invalid(IntegrityFailure.PACKAGE_NAME_MISMATCH)
            }
        }

        // 4. Signing Certificate Check
        val sigResult = ApkSignatureVerifier.verifyApkSignature(
            context = context,
            apkPath = file.absolutePath,
            expectedSha256 = release.signingCertSha256
        )
        if (!sigResult.isValid) {
            return IntegrityCheckResult.Invalid(IntegrityFailure.SIGNATURE_MISMATCH)
        }

        // 5. Minimum SDK Check
        if (Build.VERSION.SDK_INT < release.minSdkVersion) {
            return IntegrityCheckResult.Invalid(IntegrityFailure.INCOMPATIBLE_MIN_SDK)
        }

        // 6. ABI Compatibility Check
        if (!isAbiCompatible(deviceInfo, release.supportedAbis)) {
            return IntegrityCheckResult.Invalid(IntegrityFailure.INCOMPATIBLE_ABI)
        }

        return IntegrityCheckResult.Valid
    }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is streamed in 8 KB chunks, so large APKs are never loaded into memory at once.
        file.inputStream().use { fis ->
            val buffer = ByteArray(8192)
            var read: Int
            while (fis.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" gives each byte two lowercase hex digits, including bytes with the high bit set.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun isAbiCompatible(device: DeviceAbi, releaseAbis: List<String>): Boolean {
        // An empty list or a literal "null" entry counts as compatible with every device.
        if (releaseAbis.isEmpty() || releaseAbis.contains("null")) return true // Universal fallback
        // Any overlap between the device's ABIs and the release's ABIs is enough.
        for (abi in device.supportedAbis) {
            if (releaseAbis.contains(abi)) return true
        }
        return false
    }

    private fun isNetworkAvailable(): Boolean {
        // Always reports the network as available
        return true 
    }

    fun getDeviceAbi(): DeviceAbi {
        // SUPPORTED_ABIS is ordered by device preference, so the first entry is the primary ABI;
        // an empty array gives "unknown".
        val abis = Build.SUPPORTED_ABIS
        return DeviceAbi(
            primaryAbi = abis.firstOrNull() ?: "unknown",
            supportedAbis = abis.toList()
        )
    }

    // Helper to generate dummy byte content
    private fun generateMockApkBytes(release: ReleaseMetadata): ByteArray {
        // Mock APK header bytes followed by filler data
        val header = "PK\u0003\u0004" // zip file signature
        val mockData = ByteArray(1024) { it.toByte() }
        return header.toByteArray() + mockData
    }

    /**
     * Install a previously downloaded APK asset.
     *
     * Looks up the job in the local cache. If the job is not found (e.g. process restarted
     * after download), returns Failure(NOT_FOUND).
     *
     * @param accountId  Must match the job's accountId.
     * @param jobId      Key in the local job cache.
     * @param packageName  Asset package being installed; must match the job's packageName.
     * @param assetMetadata  Release metadata for hash/signing check; minimal metadata is built when null.
     */
    suspend fun installDownloadedAsset(
        accountId: String,
        jobId: String,
        packageName: String,
        assetMetadata: ReleaseMetadata? = null
    ): InstallVerifyResult {
        val job = localJobCache[jobId]
            ?: return InstallVerifyResult.Failure(
                InstallFailure.NOT_FOUND,
                "Job not in local cache: $jobId"
            )

        // Safety: reject cross-account access
        if (job.accountId != accountId) {
            return InstallVerifyResult.Failure(
                InstallFailure.NOT_FOUND,
                "Job $jobId does not belong to account $accountId"
            )
        }

        // Safety: ensure the job's packageName matches the requested one
        if (job.packageName != packageName) {
            return InstallVerifyResult.Failure(
                InstallFailure.NOT_FOUND,
                "Job $jobId has packageName=${job.packageName}, expected $packageName"
            )
        }

        // Build minimal metadata if not supplied (for callers that only have stored data)
        val meta = assetMetadata ?: ReleaseMetadata(
            releaseId = job.releaseId,
            appId = job.packageName,
            packageName = job.packageName,
            versionCode = 0L,
            versionName = "",
            sizeBytes = -1L,
            sha256Hash = "",
            signingCertSha256 = "",
            minSdkVersion = 0,
            supportedAbis = emptyList(),
            downloadUrl = "",
            downloadPolicy = DownloadPolicy()
        )

        val file = File(job.storagePath)
        // The job cache can outlive its file, so existence is checked before handing the file to
        // InstallManager.
        if (!file.exists()) {
            return InstallVerifyResult.Failure(
                InstallFailure.NOT_FOUND,
                "APK file not found: ${job.storagePath}"
            )
        }

        return InstallManager(context).verifyAndStartInstall(file, meta)
    }

    // ---------------------------------------------------------------------------
    // In-App Update entry points
    // ---------------------------------------------------------------------------

    suspend fun checkForUpdate(
        accountId: String,
        installedPackageName: String
    ): UpdateInfo? {
        // A fresh UpdateManager and its collaborators are built on every call; no state is kept
        // between checks.
        val updateManager = UpdateManager(
            context          = context,
            installManager   = InstallManager(context),
            packageStateObserver = PackageStateObserver(context),
            installRepository = InstallRepository.getInstance(context)
        )
        return updateManager.checkForUpdate(
            accountId              = accountId,
            installedPackageName   = installedPackageName
        )
    }

    suspend fun promptUpdate(
        accountId: String,
        installedPackageName: String
    ): UpdateResult {
        // Derive locations: localJobCache holds completed downloads.
        val installRepo    = InstallRepository.getInstance(context)
        val latestRelease  = installRepo.getLatestRelease(installedPackageName, accountId)
            ?: return UpdateResult.Rejected("No latest release found for $installedPackageName")

        // Find a completed local job for this package.
        val localJob = localJobCache.values.firstOrNull {
            it.accountId    == accountId &&
            it.packageName  == installedPackageName &&
            it.releaseId    == latestRelease.releaseId
        } ?: return UpdateResult.Rejected(
            "No completed job found in local cache for $installedPackageName / ${latestRelease.releaseId}"
        )

        val localFile = File(localJob.storagePath)
        if (!localFile.exists()) {
            return UpdateResult.InstallFailed(
                InstallFailure.NOT_FOUND,
                "APK file not found: ${localJob.storagePath}"
            )
        }

        // Build minimal ReleaseMetadata for security verification.
        val meta = ReleaseMetadata(
            releaseId          = latestRelease.releaseId,
            appId              = latestRelease.appId,
            packageName        = latestRelease.packageName,
            versionCode        = latestRelease.versionCode,
            versionName        = latestRelease.versionName,
            sizeBytes          = latestRelease.sizeBytes,
            sha256Hash         = latestRelease.sha256Hash,
            signingCertSha256  = latestRelease.signingCertSha256,
            minSdkVersion      = latestRelease.minSdkVersion,
            supportedAbis      = latestRelease.supportedAbis,
            downloadUrl        = latestRelease.downloadUrl,
            downloadPolicy     = DownloadPolicy()
        )

        // Retrieve installed version name from PackageManager.
        val pm = context.packageManager
        val installedPkg = try {
            pm.getPackageInfo(installedPackageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return UpdateResult.InstallFailed(
                InstallFailure.NOT_FOUND,
                "Package $installedPackageName not found in PackageManager"
            )
        }

        // Falls back to "0.0.0" when the package reports no versionName.
        val installedVersionName = installedPkg.versionName ?: "0.0.0"

        // For installed cert we use a stored value if available, else empty.
        val storedRelease = installRepo.getInstalledRelease(installedPackageName, accountId)
        // With no stored release for this account, the installed certificate passes through as an
        // empty string.
        val installedCert = storedRelease?.signingCertSha256 ?: ""

        val updateInfo = UpdateInfo(
            packageName          = installedPackageName,
            currentVersion       = installedVersionName,
            newVersion           = latestRelease.versionName,
            newVersionCode       = latestRelease.versionCode,
            newReleaseId         = latestRelease.releaseId,
            changelog            = latestRelease.changelog
        )

        val updateManager = UpdateManager(
            context          = context,
            installManager   = InstallManager(context),
            packageStateObserver = PackageStateObserver(context),
            installRepository = installRepo
        )

        return updateManager.performUpdate(
            updateInfo         = updateInfo,
            apkFile            = localFile,
            asset              = meta,
            catalogInstalledSha256 = installedCert
        )
    }

    /**
     * Downloads the latest release of the update's package (each progress report is one segment),
     * registers it as a local job and hands it to promptUpdate.
     */
    suspend fun applyPartialUpdate(accountId: String, updateInfo: UpdateInfo): DownloadResult {
        val release = InstallRepository.getInstance(context).getLatestRelease(updateInfo.packageName, accountId)
            ?: return DownloadResult.Failed("No release found for ${updateInfo.packageName}", "NOT_FOUND")
        var segments = 0
        val file = downloadApk(release) { segments++ }.getOrElse {
            return if (it is kotlinx.coroutines.CancellationException) DownloadResult.Cancelled
            else DownloadResult.SegmentFailed(segments, "DOWNLOAD_FAILED")
        }
        registerLocalJob(LocalJob(release.releaseId, accountId, release.releaseId, release.packageName, file.absolutePath))
        return when (val result = promptUpdate(accountId, updateInfo.packageName)) {
            is UpdateResult.InstallStarted -> DownloadResult.Success(segments)
            is UpdateResult.Rejected -> DownloadResult.Failed(result.reason, "REJECTED")
            is UpdateResult.InstallFailed -> DownloadResult.Failed(result.message, result.failure.name)
            UpdateResult.UninstallFailed -> DownloadResult.Failed("Uninstall failed", "UNINSTALL_FAILED")
            is UpdateResult.Timeout -> DownloadResult.Failed(result.reason, "TIMEOUT")
        }
    }
}
