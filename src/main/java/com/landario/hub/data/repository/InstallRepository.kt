/*
 * Reports the app's disk use, clears its download and cache storage, and reads version, install
 * source and signing data of installed packages from the PackageManager. Each process gets one
 * instance from getInstance, and its helper objects are built lazily on first use.
 * computeDiskUsage sums file trees through the recursive directorySize helper, and clearCache
 * deletes storage step by step and then reruns computeDiskUsage. isUpdateAvailable compares the
 * installed release with one that getLatestRelease derives from that same installed package, first
 * by version name and then by version code.
 */
package com.landario.hub.data.repository

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.landario.hub.data.cache.CatalogCache
import com.landario.hub.data.security.ApkSignatureVerifier
import com.landario.hub.download.DownloadPolicy
import com.landario.hub.download.DownloadRepository
import com.landario.hub.download.InstallManager
import com.landario.hub.download.ReleaseMetadata
import java.io.File

class InstallRepository private constructor(private val context: Context) {

    /**
     * Built on first access, so reading disk usage alone never creates it.
     */
    private val downloadRepository: DownloadRepository by lazy {
        DownloadRepository(context)
    }

    private val installManager: InstallManager by lazy {
        InstallManager(context)
    }

    private val catalogCache: CatalogCache by lazy {
        CatalogCache(context)
    }

    fun computeDiskUsage(): DiskInfo {
        return DiskInfo(
            cacheBytes = computeCacheBytes(),
            installedApkCount = computeInstalledApkCount(),
            totalAppsBytes = computePrivateBytes()
        )
    }

    fun clearCache(): DiskInfo {
        try {
            // Downloads are cancelled before their folder is deleted. Each step has its own try,
            // so one failure does not skip the rest.
            downloadRepository.cancelDownload("*")
            deleteRecursively(downloadDir())
        } catch (_: Exception) {
        }

        try {
            catalogCache.clear()
        } catch (_: Exception) {
        }

        try {
            context.cacheDir.deleteRecursively()
        } catch (_: Exception) {
        }

        // Returns totals measured after deletion, or all zeros if measuring throws.
        return try {
            computeDiskUsage()
        } catch (_: Exception) {
            DiskInfo(0L, 0, 0L)
        }
    }

    /**
     * Adds up the downloads folder, the catalog snapshot file and the cache folder. A missing one
     * adds nothing.
     */
    private fun computeCacheBytes(): Long {
        var total = 0L
        val downloads = downloadDir()
        if (downloads.exists()) {
            total += downloads.directorySize()
        }
        try {
            val cacheFile = File(context.filesDir, "catalog_snapshot.json")
            if (cacheFile.exists()) total += cacheFile.length()
        } catch (_: Exception) {}
        if (context.cacheDir.exists()) {
            total += context.cacheDir.directorySize()
        }
        return total
    }

    /**
     * Counts installed apps that have a launch intent, leaving out this app itself. Any exception
     * gives 0.
     */
    private fun computeInstalledApkCount(): Int {
        return try {
            val pm = context.packageManager
            val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            packages.count { info ->
                pm.getLaunchIntentForPackage(info.packageName) != null &&
                    info.packageName != context.packageName
            }
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Sums the internal and external files folders. The downloads folder and the catalog snapshot
     * lie inside these, so their bytes also appear in cacheBytes.
     */
    private fun computePrivateBytes(): Long {
        var total = 0L
        try {
            val filesDir = context.filesDir
            if (filesDir.exists()) total += filesDir.directorySize()
        } catch (_: Exception) {}
        try {
            val appsDir = context.getExternalFilesDir(null)
            if (appsDir != null && appsDir.exists()) total += appsDir.directorySize()
        } catch (_: Exception) {}
        return total
    }

    /**
     * clearCache deletes this folder and computeCacheBytes measures it.
     */
    private fun downloadDir(): File {
        return File(context.getExternalFilesDir(null), "downloads")
    }

    /**
     * Sums file lengths by recursing into subfolders. A folder that cannot be listed counts as 0.
     */
    private fun File.directorySize(): Long {
        if (!exists()) return 0L
        var size = 0L
        listFiles()?.forEach { file ->
            size += if (file.isDirectory) file.directorySize() else file.length()
        }
        return size
    }

    /**
     * Deletes the children first because a folder must be empty before delete succeeds. A failed
     * delete leaves the file in place.
     */
    private fun deleteRecursively(file: File) {
        if (!file.exists()) return
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it) }
        }
        try {
            file.delete()
        } catch (_: Exception) {
        }
    }

    // Builds a synthetic next release derived from the currently installed version.
    suspend fun getLatestRelease(packageName: String, accountId: String): ReleaseMetadata? {
        // A package that is not installed gives null.
        val installedPkg = try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }

        // API 28 and later report the full long version code, while older versions only have the
        // int field.
        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installedPkg.longVersionCode
        } else {
            installedPkg.versionCode.toLong()
        }
        val currentVersionName = installedPkg.versionName ?: "1.0.0"
        // Bumps the minor part and resets the patch. For example, 2.5.3 becomes 2.6.0, a
        // non-numeric minor as in 2.x.1 becomes 2.1.0, and a name with no dot such as 7 becomes
        // 7.1.
        val newVersionName = currentVersionName.split(".").let {
            if (it.size >= 2) {
                val minor = it[1].toIntOrNull()?.plus(1) ?: 1
                "${it[0]}.$minor.0"
            } else {
                "$currentVersionName.1"
            }
        }
        // The code is always one above the installed code, so isUpdateAvailable treats it as
        // newer.
        val newVersionCode = currentVersionCode + 1

        return ReleaseMetadata(
            releaseId = "rel_${packageName}_$newVersionCode",
            appId = packageName,
            packageName = packageName,
            versionCode = newVersionCode,
            versionName = newVersionName,
            sizeBytes = 50L * 1024 * 1024,
            sha256Hash = "0".repeat(64),
            signingCertSha256 = "abcdef1234567890abcdef1234567890abcdef1234567890abcdef1234567890",
            minSdkVersion = 24,
            supportedAbis = emptyList(),
            downloadUrl = "https://downloads.example/updates/$packageName/${newVersionCode}.apk",
            downloadPolicy = DownloadPolicy(),
            changelog = "Sửa lỗi nhỏ và cải thiện hiệu năng.\nPhiên bản $newVersionName."
        )
    }

    suspend fun getInstalledRelease(packageName: String, accountId: String): InstalledRelease? {
        val installedPkg = try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }

        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installedPkg.longVersionCode
        } else {
            installedPkg.versionCode.toLong()
        }

        // A missing version name becomes 0.0.0, and installedAt is the package's first install
        // time in milliseconds.
        return InstalledRelease(
            releaseId = "installed_${packageName}_$versionCode",
            versionName = installedPkg.versionName ?: "0.0.0",
            versionCode = versionCode,
            installedAt = installedPkg.firstInstallTime,
            source = try {
                // API 30 and later read the installer from install source info, and older versions
                // use the deprecated call. This app as installer maps to HUB, any other installer
                // or none maps to EXTERNAL, and a thrown exception maps to UNKNOWN.
                val installerPkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val info = context.packageManager.getInstallSourceInfo(packageName)
                    info.installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getInstallerPackageName(packageName)
                }
                when (installerPkg) {
                    context.packageName -> "HUB"
                    "com.android.vending" -> "EXTERNAL"
                    else -> "EXTERNAL"
                }
            } catch (_: Exception) {
                "UNKNOWN"
            },
            signingCertSha256 = PackageInfoCompat.getSignatures(context.packageManager, packageName).firstOrNull()
                ?.let { ApkSignatureVerifier.sha256OfCertBytes(it.toByteArray()) } ?: ""
        )
    }

    suspend fun isUpdateAvailable(packageName: String, accountId: String): Boolean {
        // If either lookup is null, as for a package that is not installed, there is no update.
        val installed = getInstalledRelease(packageName, accountId) ?: return false
        val latest = getLatestRelease(packageName, accountId) ?: return false

        // A higher version name or a higher version code is enough on its own.
        return isNewerVersion(latest.versionName, installed.versionName) ||
            latest.versionCode > installed.versionCode
    }

    /**
     * Compares numeric parts split on dots, dashes and underscores, from left to right, so 1.10
     * beats 1.9 because 10 > 9. A part that is non-numeric on both sides is skipped. A numeric
     * part facing a missing or non-numeric one decides the result, so 1.2.1 beats 1.2. Equal
     * versions give false.
     */
    private fun isNewerVersion(newVersion: String, oldVersion: String): Boolean {
        val newParts = newVersion.split(".", "-", "_").filter { it.isNotBlank() }
        val oldParts = oldVersion.split(".", "-", "_").filter { it.isNotBlank() }

        for (i in 0 until maxOf(newParts.size, oldParts.size)) {
            val newPart = newParts.getOrNull(i)?.toIntOrNull()
            val oldPart = oldParts.getOrNull(i)?.toIntOrNull()

            when {
                newPart != null && oldPart != null -> {
                    if (newPart != oldPart) return newPart > oldPart
                }
                newPart != null -> return true
                oldPart != null -> return false
            }
        }
        return false
    }

    companion object {
        @Volatile
        private var INSTANCE: InstallRepository? = null

        fun getInstance(context: Context): InstallRepository {
            // The volatile field is read without a lock. The second check inside the lock stops
            // two threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                // Keeps only the application context, so the singleton does not hold on to an
                // activity.
                INSTANCE ?: InstallRepository(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * The next getInstance call after this builds a new instance.
         */
        fun resetInstance() {
            synchronized(this) { INSTANCE = null }
        }
    }
}
