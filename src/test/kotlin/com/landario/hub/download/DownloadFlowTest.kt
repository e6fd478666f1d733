/*
 * Drives a release from download to system install under Robolectric. DownloadViewModel starts
 * DownloadRepository's simulated download, which moves forward only as the test idles the main
 * looper. The repository then verifies the file and reports ReadyToInstall. InstallManager checks
 * install permission and launches the installer with a FileProvider URI, and a PACKAGE_ADDED
 * broadcast completes the install. The release metadata is built from the same bytes the download
 * writes, so size and hash match, and each test registers the APK's parse result so package and
 * signing checks see cert's key.
 */
package com.landario.hub.download

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: download → verify → install of a release, through DownloadViewModel, DownloadRepository and InstallManager. */
@RunWith(RobolectricTestRunner::class)
class DownloadFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pm get() = shadowOf(app.packageManager)
    private val cert = TestCert("reader-key")
    private val repository = DownloadRepository(app)
    /**
     * A getter, so each access resolves against the current test's external files directory; the
     * APK path below is built from it the same way.
     */
    private val downloads get() = File(app.getExternalFilesDir(null), "downloads")
    private val apk get() = File(downloads, "app_reader_3.apk")

    // What DownloadRepository's simulated download writes: a zip header and 1024 filler bytes.
    private val apkBytes = "PK\u0003\u0004".toByteArray() + ByteArray(1024) { it.toByte() }
    /**
     * Matches the downloaded file exactly: sizeBytes is 4 + 1024 = 1028 and sha256Hash is the
     * lowercase hex digest of those bytes. Verification therefore passes unless a test copies the
     * release with a field changed.
     */
    private val release = ReleaseMetadata(
        releaseId = "rel_reader_3", appId = "app_reader", packageName = "com.landario.reader",
        versionCode = 3, versionName = "1.3", sizeBytes = apkBytes.size.toLong(),
        sha256Hash = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) },
        signingCertSha256 = cert.sha256, minSdkVersion = 26, supportedAbis = emptyList(),
        downloadUrl = "", downloadPolicy = DownloadPolicy(),
    )

    @Before
    fun archive() {
        // Clears FileProvider's cached roots first, so the content URI the install step builds
        // resolves under this test's directories and not an earlier test's.
        forgetFileProviderRoots()
        // Tells the shadow PackageManager what parsing the downloaded APK yields: the release's
        // package name, signed with cert, so the package and signature checks pass.
        pm.setPackageArchiveInfo(apk.absolutePath, cert.packageInfo(release.packageName))
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due in that span; the
     * download and the view model progress only through this.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun downloadsWithProgressVerifiesAndOpensTheSystemInstaller() {
        val vm = DownloadViewModel(repository, InstallManager(app))
        vm.startDownload(release, isLoggedIn = true)
        val progress = mutableListOf<Long>()
        // Thirty steps of 100 ms give the download three seconds of looper time, sampling
        // bytesDownloaded whenever the state is still Downloading.
        repeat(30) {
            advance(100)
            (vm.downloadState.value as? DownloadState.Downloading)?.let { progress += it.bytesDownloaded }
        }
        // More than ten distinct samples shows that progress arrives in steps, and equality with
        // the sorted list shows it never goes backwards.
        assertTrue(progress.distinct().size > 10)
        assertEquals(progress.sorted(), progress)
        assertEquals(DownloadState.ReadyToInstall(apk.absolutePath), vm.downloadState.value)

        // The shadow PackageManager starts without permission to request package installs, so the
        // first attempt fails with PermissionDenied and opens nothing.
        vm.installApk(apk.absolutePath)
        assertEquals(InstallState.Failed(InstallError.PermissionDenied), vm.installState.value)
        pm.setCanRequestPackageInstalls(true)
        vm.installApk(apk.absolutePath)
        assertEquals(InstallState.Installing, vm.installState.value)
        // The installer intent views the APK through the app's FileProvider authority, with the
        // package-archive MIME type and a read grant, so the installer can read the file.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.landario.hub.fileprovider/downloads/app_reader_3.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The user installs it in the system installer: the install is reported done.
        advance(0)
        // Installing the package in the shadow PackageManager and broadcasting PACKAGE_ADDED for
        // it moves the state from Installing to Success. The zero-length advances run pending
        // main-looper work before and after the broadcast.
        pm.installPackage(cert.packageInfo(release.packageName))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${release.packageName}")))
        advance(0)
        assertEquals(InstallState.Success(release.packageName), vm.installState.value)
    }

    @Test
    fun integrityChecksRefuseInTheirOrder() {
        // Writes the exact expected bytes to the path whose parse result the @Before step
        // registered, so the unchanged release passes every check.
        downloads.mkdirs()
        apk.writeBytes(apkBytes)
        val device = DeviceAbi("arm64-v8a", listOf("arm64-v8a"))
        fun failure(r: ReleaseMetadata, file: File = apk) =
            (repository.verifyIntegrity(file, r, device) as? IntegrityCheckResult.Invalid)?.reason
        assertNull(failure(release))
        // Each copy breaks one field. The assertions follow the order the checks run in: size,
        // hash, package name, signing key, minimum SDK, then ABI.
        assertEquals(IntegrityFailure.SIZE_MISMATCH, failure(release.copy(sizeBytes = 1)))
        // minSdkVersion = 99 is wrong here too, yet HASH_MISMATCH is reported. The hash check
        // therefore runs before the SDK check, and the first failure is the one returned.
        assertEquals(IntegrityFailure.HASH_MISMATCH, failure(release.copy(sha256Hash = "0".repeat(64), minSdkVersion = 99)))
        assertEquals(IntegrityFailure.PACKAGE_NAME_MISMATCH, failure(release.copy(packageName = "com.landario.other")))
        assertEquals(IntegrityFailure.SIGNATURE_MISMATCH, failure(release.copy(signingCertSha256 = TestCert("x").sha256)))
        assertEquals(IntegrityFailure.INCOMPATIBLE_MIN_SDK, failure(release.copy(minSdkVersion = 99)))
        // The device supports only arm64-v8a, so a release listing only x86 fails, while the
        // release's empty ABI list passed above.
        assertEquals(IntegrityFailure.INCOMPATIBLE_ABI, failure(release.copy(supportedAbis = listOf("x86"))))
        // An archive PackageManager cannot parse falls back to the file name for the package check.
        val unparsed = File(downloads, "other.apk").apply { writeBytes(apkBytes) }
        // No parse result is registered for other.apk, and the file-name fallback does not give
        // com.landario.reader.
        assertEquals(IntegrityFailure.PACKAGE_NAME_MISMATCH, failure(release, unparsed))

        // Through the view model a refused file is deleted and the failure shown.
        val vm = DownloadViewModel(repository, InstallManager(app))
        // A hash of 64 zeros cannot match the downloaded bytes. After three seconds of looper time
        // the view model reports that failure, and the file at the APK path has been removed.
        vm.startDownload(release.copy(sha256Hash = "0".repeat(64)), isLoggedIn = true)
        advance(3_000)
        assertEquals(DownloadState.Error(DownloadError.IntegrityError(IntegrityFailure.HASH_MISMATCH)), vm.downloadState.value)
        assertFalse(apk.exists())
    }

    @Test
    fun cancelDeletesThePartialFileAndReturnsToIdle() {
        downloads.mkdirs()
        // Pre-creates a .part file beside the final APK name; after cancelling, neither that file
        // nor the APK may remain.
        val part = File(downloads, "app_reader_3.apk.part").apply { writeBytes(ByteArray(100)) }
        val vm = DownloadViewModel(repository, InstallManager(app))
        vm.startDownload(release, isLoggedIn = true)
        // Half a second in, the download is still running, so the cancel lands mid-download. The
        // further three seconds would be enough to finish, as the first test shows.
        advance(500)
        assertTrue(vm.downloadState.value is DownloadState.Downloading)
        // Cancellation is keyed by the app id, not the release id.
        vm.cancelDownload("app_reader")
        advance(3_000)
        assertFalse(part.exists())
        assertFalse(apk.exists())
        assertEquals(DownloadState.Idle, vm.downloadState.value)
    }
}
