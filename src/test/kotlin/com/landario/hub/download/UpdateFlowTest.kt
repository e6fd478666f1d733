/*
 * Checks the update path for a package already installed as version 1.2.0 (code 5) under the
 * game-key certificate. DownloadRepository.checkForUpdate finds the next catalog release, and
 * applyPartialUpdate refuses it when the APK's key differs from the one the catalog names.
 * UpdateManager.performUpdate refuses a key change, or else asks the system to uninstall the old
 * package and, once PACKAGE_REMOVED arrives, returns an install intent. Each test first clears
 * FileProvider's cached roots so install URIs resolve under its own directories.
 */
package com.landario.hub.download

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.data.repository.InstallRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4: update of an installed package, through DownloadRepository, UpdateManager and InstallManager. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pm get() = shadowOf(app.packageManager)
    private val pkg = "com.landario.game"
    private val cert = TestCert("game-key")

    @Before
    fun installed() {
        forgetFileProviderRoots()
        pm.installPackage(cert.packageInfo(pkg, "1.2.0", 5))
    }

    @Test
    fun checkForUpdateFindsTheNextReleaseAndTheCatalogsOtherKeyRefusesIt() = runTest {
        val repository = DownloadRepository(app)
        // An uninstalled package has no update. For the installed one the next release is code 6
        // with id rel_<package>_6; the changelog is taken from the result itself, since only the
        // other fields are pinned.
        assertNull(repository.checkForUpdate("acc", "com.landario.absent"))
        val info = repository.checkForUpdate("acc", pkg)!!
        assertEquals(UpdateInfo(pkg, "1.2.0", "1.3.0", 6, "rel_${pkg}_6", info.changelog), info)

        // The installed app's own key is read, and the catalog names another key for the new release.
        assertEquals(cert.sha256, InstallRepository.getInstance(app).getInstalledRelease(pkg, "acc")!!.signingCertSha256)
        // Registers a parse result, signed with the installed key, for the path the download lands
        // at. The catalog expects a different key, so the flow fails with REJECTED before any
        // installer is launched.
        pm.setPackageArchiveInfo(File(app.getExternalFilesDir(null), "downloads/${pkg}_6.apk").absolutePath, cert.packageInfo(pkg))
        val result = repository.applyPartialUpdate("acc", info) as DownloadResult.Failed
        assertEquals("REJECTED", result.errorCode)
        assertTrue(result.message, result.message.endsWith("SIGNATURE_MISMATCH"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun performUpdateRefusesAKeyChangeElseUninstallsThenInstalls() {
        // Three bytes, matching sizeBytes = 3 in the asset below.
        val apk = File(app.getExternalFilesDir(null), "downloads/game_6.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val manager = UpdateManager(app, InstallManager(app), PackageStateObserver(app), InstallRepository.getInstance(app))
        val info = UpdateInfo(pkg, "1.2.0", "1.3.0", 6, "rel_6")
        val asset = ReleaseMetadata("rel_6", pkg, pkg, 6, "1.3.0", 3, "", cert.sha256, 26, emptyList(), "", DownloadPolicy())

        val otherKey = TestCert("other-key")
        pm.setPackageArchiveInfo(apk.absolutePath, otherKey.packageInfo(pkg))
        // The archive, the asset's expected key and the installed key do not all agree (other-key
        // against game-key), so performUpdate returns Rejected without starting an activity.
        val refused = runBlocking { manager.performUpdate(info, apk, asset.copy(signingCertSha256 = otherKey.sha256), cert.sha256) }
        assertTrue(refused.toString(), refused is UpdateResult.Rejected)
        assertNull(shadowOf(app).nextStartedActivity)

        pm.setPackageArchiveInfo(apk.absolutePath, cert.packageInfo(pkg))
        // Runs on Dispatchers.Main so the update advances only when the test idles the main
        // looper. This lets the test act between the uninstall request and the final result.
        val update = CoroutineScope(Dispatchers.Main).async { manager.performUpdate(info, apk, asset, cert.sha256) }
        shadowOf(Looper.getMainLooper()).idle()
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:$pkg", uninstall.dataString)

        // Removing the package and broadcasting PACKAGE_REMOVED lets performUpdate continue past
        // the uninstall; idling again delivers the broadcast and resumes it.
        pm.deletePackage(pkg)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$pkg")))
        shadowOf(Looper.getMainLooper()).idle()
        // The returned install intent points at the APK through the FileProvider authority, not
        // through a file path.
        val started = runBlocking { update.await() } as UpdateResult.InstallStarted
        assertEquals("content://com.landario.hub.fileprovider/downloads/game_6.apk", started.intent.dataString)
    }
}
