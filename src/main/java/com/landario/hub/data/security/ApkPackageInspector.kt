/*
 * Reads the package name, version code, version name and minimum SDK from an APK file on disk
 * without installing it. The archive is parsed through a swappable provider called with flags 0,
 * so no signing data is requested. If the provider returns null, the result has every field null.
 * The version code is read with the API that fits the running platform level.
 */
package com.landario.hub.data.security

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

object ApkPackageInspector {

    // Replaceable source of the archive's PackageInfo; yields null when the APK cannot be parsed.
    @Volatile
    internal var archiveInfoProvider: (Context, String, Int) -> PackageInfo? = { ctx, path, flags ->
        try { ctx.packageManager.getPackageArchiveInfo(path, flags) }
        catch (e: Exception) { null }
    }

    fun inspectApk(context: Context, apkPath: String): ApkInspectionResult {
        val info = archiveInfoProvider(context, apkPath, 0) ?: return ApkInspectionResult(
            packageName = null, versionCode = null, versionName = null, minSdkVersion = null
        )

        // On API 28 and up, longVersionCode holds the full 64-bit code; older levels only have the
        // int field, which is widened here. Any exception leaves only this field null instead of
        // failing the whole inspection.
        val versionCode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        } catch (e: Exception) { null }

        // A null applicationInfo gives a null minSdkVersion.
        val minSdkVersion = info.applicationInfo?.minSdkVersion

        return ApkInspectionResult(
            packageName = info.packageName,
            versionCode = versionCode,
            versionName = info.versionName,
            minSdkVersion = minSdkVersion
        )
    }
}
