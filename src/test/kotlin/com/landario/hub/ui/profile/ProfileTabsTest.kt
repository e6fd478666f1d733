/*
 * Exercises the Profile screen, the download demo opened from it, and the Community screen under
 * Robolectric against Backend. Each test signs in through Backend and grants entitlements where
 * needed. It then composes the screen and waits for text, since account data loads asynchronously.
 * The logout test re-keys MyProfileScreen after a new sign-in so that a fresh screen loads the
 * next account. The download test swaps between the profile and the demo on a state flag and moves
 * download progress by idling the main looper in small steps.
 */
package com.landario.hub.ui.profile

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.HubApplication
import com.landario.hub.R
import com.landario.hub.data.api.CatalogConfig
import com.landario.hub.data.repository.AuthResult
import com.landario.hub.testing.Backend
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.screens.CommunityScreen
import com.landario.hub.ui.screens.DownloadDemoScreen
import com.landario.hub.ui.screens.MyProfileScreen
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 9: the Profile tab (account, VIP, modules, history, disk, logout), the download demo reached from it, and the Community tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class ProfileTabsTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the repository HubApplication holds at that moment.
     */
    private val auth get() = HubApplication.get().authRepository
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Waits up to ten seconds for at least count nodes with exactly that text; a count of 2 covers
     * a module listed both as owned and in the history.
     */
    private fun waitFor(s: String, count: Int = 1) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(s).fetchSemanticsNodes().size >= count
    }

    @Before
    fun setUp() {
        Backend.connect()
    }

    /** Grants [email] VIP (until [vipUntil]) and two modules through the test's own operators. */
    private fun grantAsOperator(email: String, vipUntil: Instant) {
        // The VIP expiry is sent as the Instant's ISO-8601 text.
        Backend.grant(email, "VIP", expiresAt = vipUntil.toString())
        // Each module is a MODULE grant carrying the module id.
        for (m in listOf("mod-kh-viethoa", "mod-nt-viethoa")) Backend.grant(email, "MODULE", m)
    }

    @Test
    fun profileShowsAccountVipModulesHistoryAndClearsCache() {
        // The email is kept so the test can find it on screen and grant entitlements to it.
        val email = Backend.newEmail().also { Backend.signIn(it) }
        // Truncating to seconds keeps fractions out of the Instant's text; the check below
        // compares only the local date in the system zone.
        val vipUntil = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        grantAsOperator(email, vipUntil)
        // 3 × 1024 × 1024 = 3,145,728 bytes shows as "3.0 MB", so the disk figure can be found
        // before clearing and missed after.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        var installed = 0
        compose.setContent { LandaRioHubTheme { MyProfileScreen(onNavigateToInstalled = { installed++ }) } }

        waitFor(email)
        compose.onNodeWithText("Người thử").assertExists()
        compose.onNodeWithText(text(R.string.badge_verified)).assertExists()
        // The expected date is vipUntil as a local date in the system default zone, 30 days from
        // now.
        waitFor(text(R.string.vip_active, vipUntil.atZone(ZoneId.systemDefault()).toLocalDate().toString()))
        // Each module is listed as owned and again in the grant history (3 events: VIP + 2 modules).
        waitFor("mod-kh-viethoa", 2); waitFor("mod-nt-viethoa", 2)
        compose.onNodeWithText("(3)").assertExists()
        // "(2)" counts the two modules listed as owned.
        compose.onNodeWithText("(2)").assertExists()

        waitFor("3.0 MB")
        compose.onNodeWithText(text(R.string.action_clear_cache)).performClick()
        compose.onNodeWithText(text(R.string.dialog_confirm_btn)).performClick()
        // The figure vanishing shows the size was recomputed after the clear; the file itself must
        // be gone too.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("3.0 MB").fetchSemanticsNodes().isEmpty() }
        assertFalse(junk.exists())
        // View all leaves through onNavigateToInstalled, which is counted once.
        compose.onNodeWithText(text(R.string.action_view_all)).performClick()
        assertEquals(1, installed)
    }

    @Test
    fun logoutAsksFirstThenClearsTheSessionAndTheEntitlementCache() {
        val email = Backend.newEmail().also { Backend.signIn(it) }
        val vipUntil = Instant.now().plus(7, ChronoUnit.DAYS)
        grantAsOperator(email, vipUntil)
        var loggedOut = 0
        var account by mutableIntStateOf(0)
        // key(account) discards MyProfileScreen's composition and remembered state whenever
        // account changes, so the screen is rebuilt and loads whoever is signed in at that point.
        compose.setContent { LandaRioHubTheme { key(account) { MyProfileScreen(onLoggedOut = { loggedOut++ }) } } }
        // Waiting for the module and VIP lines means entitlements are loaded and cached before
        // logout is tried.
        waitFor("mod-nt-viethoa", 2)
        waitFor(text(R.string.vip_active, vipUntil.atZone(ZoneId.systemDefault()).toLocalDate().toString()))
        val logout = text(R.string.logout_button)

        // The harmless mistake: opening the dialog and cancelling keeps the session.
        compose.onNodeWithText(logout).performClick()
        // Cancel closes the dialog without calling onLoggedOut.
        compose.onNodeWithText(text(R.string.dialog_cancel_btn)).performClick()
        compose.onNodeWithText(text(R.string.dialog_logout_title)).assertDoesNotExist()
        assertEquals(0, loggedOut)
        // me() still returns Success, so the server session survived the cancel.
        assertTrue(runBlocking { auth.me() } is AuthResult.Success)

        compose.onNodeWithText(logout).performClick()
        compose.onNodeWithText(text(R.string.dialog_logout_title)).assertExists()
        // The matcher is limited to the dialog, so the click hits its confirm button rather than
        // any other node with the same text.
        compose.onNode(hasText(text(R.string.action_logout)) and hasAnyAncestor(isDialog())).performClick()
        // waitForIdle inside the condition lets the logout work and its callback run before each
        // check.
        compose.waitUntil(10_000) { compose.waitForIdle(); loggedOut == 1 }
        assertFalse(runBlocking { auth.me() } is AuthResult.Success)

        // The next account on the device is FREE with no modules, not shown the last one's VIP.
        Backend.signIn()
        // Bumping the key rebuilds the screen for the account just signed in.
        account++
        waitFor(text(R.string.vip_none))
        // Empty VIP and module states show that nothing from the previous account's entitlement
        // cache survived.
        waitFor(text(R.string.module_owned_list_empty))
        compose.onNodeWithText("mod-nt-viethoa").assertDoesNotExist()
    }

    /**
     * Moves Robolectric's main looper forward 50 ms at a time and lets Compose settle, so delayed
     * work such as progress ticks runs between checks.
     */
    private fun advanceUntil(done: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); compose.waitForIdle(); done()
    }
    private fun shown(s: String) = compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads the first text ending in "%" as an integer; "42%" gives 42, and text whose remainder
     * is not a number gives null and is skipped.
     */
    private fun percent() = compose.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes()
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.removeSuffix("%")?.toIntOrNull() }
    /** The release whose total is [total] shows progress part-way, then the verdict on the file. */
    private fun downloadsWithProgressThenVerdict(total: String, midway: () -> Unit = {}) {
        // Progress strictly between 1 and 99 catches the download part-way; the total is matched
        // as "/ 5 MB", for example.
        advanceUntil { shown("/ $total") && (percent() ?: 0) in 1..99 }
        // midway runs while the download is still going, for example to force a recomposition.
        midway()
        advanceUntil { shown(text(R.string.label_error_file_corrupted)) }
    }

    @Test
    fun downloadDemoFromProfileShowsProgressVerdictCancelRetryAndRefusal() {
        // The account gets no grants, which is why the premium card is refused later.
        Backend.signIn()
        var demo by mutableStateOf(false)
        // Changing inset alters only the demo's top padding, which forces a recomposition
        // mid-download.
        var inset by mutableIntStateOf(0)
        compose.setContent {
            LandaRioHubTheme {
                // demo chooses which screen is shown; Back on the demo sets it false again.
                if (demo) DownloadDemoScreen(onBackClick = { demo = false }, modifier = Modifier.padding(top = inset.dp))
                else MyProfileScreen(onDownloadDemoClick = { demo = true })
            }
        }
        compose.onNodeWithText(text(R.string.action_download_demo)).performClick()
        // Cards in order: app_translate_free (5 MB), app_premium_ocr (not entitled), app_reader (8 MB). The demo's
        // mock files (1 KB, placeholder hashes) never pass verification, so no card reaches Install.
        val download = text(R.string.btn_download)
        // Index 0 is the first card, app_translate_free at 5 MB.
        compose.onAllNodesWithText(download)[0].performClick()
        // The screen recomposing mid-download keeps its view model's state.
        downloadsWithProgressThenVerdict("5 MB") { inset = 1 }
        // Only that card shows the verdict; the other two still offer their own download.
        assertEquals(1, compose.onAllNodesWithText(text(R.string.action_retry)).fetchSemanticsNodes().size)
        // With the first card showing Retry, the Download buttons left are those of the premium
        // and reader cards.
        assertEquals(2, compose.onAllNodesWithText(download).fetchSemanticsNodes().size)

        // Index 1 is now app_reader at 8 MB, because the first card no longer offers Download.
        compose.onAllNodesWithText(download)[1].performClick()
        advanceUntil { shown("/ 8 MB") }
        compose.onNodeWithText(text(R.string.btn_cancel)).performClick()
        // After the cancel all three cards offer Download again, so from here the indexes follow
        // card order.
        advanceUntil { compose.onAllNodesWithText(download).fetchSemanticsNodes().size == 3 }
        // Three more seconds of looper time let any late work from the cancelled job run before
        // the check for the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(File(app.getExternalFilesDir(null), "downloads/app_reader_150.apk").exists())
        // Index 2 is app_reader, downloaded again after the cancel.
        compose.onAllNodesWithText(download)[2].performClick()
        downloadsWithProgressThenVerdict("8 MB")

        // Index 1 is app_premium_ocr, now that app_reader shows its verdict.
        compose.onAllNodesWithText(download)[1].performClick()
        advanceUntil { shown(text(R.string.download_error_no_entitlement)) }
        // The refusal comes before any transfer: its 12 MB total never shows as progress.
        assertFalse(shown("/ 12 MB"))
        // The demo's Back text is matched literally rather than through a resource.
        compose.onNodeWithText("← Back").performClick()
        compose.onNodeWithText(text(R.string.action_download_demo)).assertExists()
    }

    @Test
    fun communityShowsTitleEmptyStateAndOpensTheInvite() {
        compose.setContent { LandaRioHubTheme { CommunityScreen() } }
        compose.onNodeWithText(text(R.string.screen_community_title)).assertExists()
        compose.onNodeWithText(text(R.string.state_empty_community)).assertExists()
        compose.onNodeWithText(text(R.string.support_discord_label)).performClick()
        // The invite tap starts an activity, which Robolectric records instead of launching.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // It is a plain VIEW intent on the configured invite URL.
        assertEquals(CatalogConfig.DISCORD_INVITE_URL, started.dataString)
    }
}
