/*
 * Runs HubChildLauncher.launchWithContentUri under Robolectric. The launch helper starts it on
 * Dispatchers.IO and pumps the main looper until the callback delivers a result. The success test
 * follows the handle from the started intent into the subtitle ContentProvider, validating the
 * session and querying the file list. The other test walks the failures in order as the setup
 * grows: no child installed, then installed with no account, then signed in, where the launch
 * falls back to a plain main intent.
 */
package com.landario.hub.util

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.provider.HubSubtitleProvider
import com.landario.hub.provider.HubSubtitleProviderConfig
import com.landario.hub.testing.Backend
import com.landario.hub.testing.installChildApp
import com.landario.hub.util.HubChildLauncher.LaunchResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: launching a child app with a content handle from the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class HubChildLauncherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val child = "com.landario.kiemhiep"

    private fun launch(contentId: String = "ct-kh-phude-vi"): LaunchResult {
        var result: LaunchResult? = null
        HubChildLauncher.launchWithContentUri(app, child, contentId, "kh-1.0.0", coroutineScope = CoroutineScope(Dispatchers.IO)) { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        // Robolectric does not run the main looper by itself, so it is idled every 10 ms for at
        // most ten seconds; a result still null after that fails at the !! below.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun launchesTheChildWithTheContentUriHandleAndReadGrant() {
        Backend.connect()
        Backend.signIn()
        installChildApp(app, child, "1.0")

        val handle = (launch() as LaunchResult.Success).handle
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(HubChildLauncher.CHILD_LAUNCH_ACTION, intent.action)
        assertEquals(HubSubtitleProviderConfig.treeUri("ct-kh-phude-vi"), intent.dataString)
        assertEquals(handle.handleId, intent.getStringExtra("handleId"))
        assertEquals("ct-kh-phude-vi", intent.getStringExtra("contentId"))
        // The read-grant flag, together with clip data holding the same uri, is what lets the
        // started activity read that uri.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)

        // The handle and the file list were registered with the provider the child reads.
        val valid = app.contentResolver.call(Uri.parse("content://${HubSubtitleProviderConfig.AUTHORITY}"),
            HubSubtitleProviderConfig.METHOD_VALIDATE_SESSION, null, android.os.Bundle().apply { putString(HubSubtitleProvider.BUNDLE_HANDLE_ID, handle.handleId) })!!
        assertTrue(valid.getBoolean(HubSubtitleProvider.BUNDLE_VALID))
        // Querying the tree uri lists the registered files: two rows, the first with its path
        // under filesDir's subtitles folder for this content id.
        app.contentResolver.query(intent.data!!, null, null, null, "")!!.use { c ->
            assertEquals(2, c.count)
            c.moveToFirst()
            assertEquals(File(app.filesDir, "subtitles/ct-kh-phude-vi/chuong-1.srt").path, c.getString(c.getColumnIndexOrThrow(HubSubtitleProvider.COLUMN_PATH)))
        }
    }

    @Test
    fun fallsBackToAPlainLaunchRefusesWithoutAccountAndOpensTheStoreForAMissingChild() {
        Backend.connect()
        assertEquals(LaunchResult.Failure(HubChildLauncher.LaunchFailure.NOT_INSTALLED), launch())
        assertTrue(HubChildLauncher.openPlayStore(app, child))
        assertEquals("https://play.google.com/store/apps/details?id=$child", shadowOf(app).nextStartedActivity.dataString)

        // resolvesLaunchAction = false installs a child that does not answer the launch action,
        // which leads to the plain launch checked below.
        installChildApp(app, child, "1.0", resolvesLaunchAction = false)
        // With the child installed but no account signed in, the launch fails with NO_AUTH.
        assertEquals(LaunchResult.Failure(HubChildLauncher.LaunchFailure.NO_AUTH), launch())
        Backend.signIn()
        assertTrue(launch() is LaunchResult.Success)
        val plain = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, plain.action)
        assertEquals(child, plain.component!!.packageName)
        // The fallback intent carries no data uri.
        assertEquals(null, plain.data)
    }
}
