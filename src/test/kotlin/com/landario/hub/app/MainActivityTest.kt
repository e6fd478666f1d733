/*
 * Drives MainActivity end to end under Robolectric against the test Backend, launching a fresh
 * ActivityScenario for each phase and finding nodes by their on-screen text. The helpers at the
 * top wrap the compose rule: waitFor polls for text for up to 15 seconds, tap and scrollTap wait
 * before clicking, and type and press find fields and buttons by their label strings. Each test
 * sets server or local state first (saved locale, signed-in session, grants, installed child apps)
 * and only then launches, because the start route and screens read that state at startup.
 * Backend.connect runs before every test.
 */
package com.landario.hub.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.landario.hub.HubApplication
import com.landario.hub.MainActivity
import com.landario.hub.R
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.HubRuntimeConfig
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.preferences.AppLocale
import com.landario.hub.data.preferences.LocalePreference
import com.landario.hub.navigation.Screen
import com.landario.hub.provider.HubSubtitleProvider
import com.landario.hub.provider.HubSubtitleProviderConfig
import com.landario.hub.testing.Backend
import com.landario.hub.testing.installChildApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** The whole app from MainActivity: start routes, the tab bar and its routes, a first visit. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * createEmptyComposeRule sets up no content of its own; the UI comes from the activity that
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = Backend.context
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * Counts matches without asserting, so it can be polled inside waitUntil without throwing
     * while the text is absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitForIdle runs inside the condition so pending recompositions settle before each check;
     * waitUntil throws if the text has not appeared within 15 000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.waitForIdle(); shown(text) }
    private fun tap(text: String) {
        waitFor(text)
        // Clicks only the first match, so text that appears more than once resolves to the
        // earliest node in the tree.
        compose.onAllNodesWithText(text)[0].performClick()
    }
    private fun scrollTap(text: String) {
        // The list may still be loading: wait until it holds the text.
        compose.waitUntil(15_000) { runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }.isSuccess }
        tap(text)
    }
    /**
     * Finds the editable node whose semantics text includes the label string, scrolls it into view
     * and replaces its whole content.
     */
    private fun type(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(s(label))).performScrollTo().performTextReplacement(text)
    /**
     * Requiring a click action skips plain text that carries the same label as the button.
     */
    private fun press(label: Int) = compose.onNode(hasClickAction() and hasText(s(label))).performScrollTo().performClick()
    /**
     * Goes through the activity's back dispatcher, so the app's own back handlers run just as they
     * would for a system back press.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Before
    fun connect() {
        Backend.connect()
    }

    /**
     * use closes the scenario when the block returns or throws, so every launch starts from a
     * fresh activity, and the block's result is handed back.
     */
    private fun <T> started(block: (ActivityScenario<MainActivity>) -> T): T =
        ActivityScenario.launch(MainActivity::class.java).use(block)

    @Test
    fun startRoutesFollowTheSavedSession() {
        // New install: Welcome, in the saved language.
        LocalePreference.set(context, AppLocale.EN)
        started { scenario ->
            waitFor(s(R.string.welcome_login_button))
            // Checks the activity's configuration, not only the shown text, to prove the saved
            // locale was applied at start.
            scenario.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        }
        // Clearing the preference means the later launches in this test run with no saved
        // language.
        LocalePreference.clear(context)

        // A valid saved session: Discover with the tab bar.
        val login = Backend.signIn()
        started {
            waitFor(s(R.string.label_search_hint))
            waitFor(Screen.Installed.label)
        }

        // Offline with the saved session: Discover with the offline banner.
        HubRuntimeConfig.setBaseUrl(context, "http://127.0.0.1:1/")
        // Rebuilding the clients makes the new base URL take effect, so the server check at
        // startup fails and the saved session is kept.
        ApiClient.rebuildClients()
        started {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            val network = cm.activeNetwork!!
            // Fires onLost on every callback registered with the shadow ConnectivityManager, which
            // sets NetworkMonitor's flow to false and brings up the banner.
            shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
            waitFor(s(R.string.state_offline_banner))
            waitFor(s(R.string.label_search_hint))
        }

        // A session revoked on the server: Welcome, and the saved copy is gone.
        Backend.connect()
        runBlocking {
            // Logging out revokes the token on the server; saving the old login back leaves a
            // stale session for the next start to find.
            HubApplication.get().authRepository.logout()
            SecureSessionStorage(context).saveSession(login)
        }
        started {
            // Welcome is the first route anyway: wait for the bootstrap to drop the session.
            compose.waitUntil(15_000) { compose.waitForIdle(); runBlocking { SecureSessionStorage(context).loadSession() } == null }
            waitFor(s(R.string.welcome_login_button))
        }
    }

    @Test
    fun tabsAndDetailRoutesOpenAndBackReturns() {
        Backend.signIn()
        started { scenario ->
            waitFor(s(R.string.label_search_hint))
            // Each tab tap waits for text that only that tab's screen shows, so a tab that fails
            // to switch fails at this step rather than later.
            tap(Screen.Installed.label); waitFor(s(R.string.screen_installed_title))
            tap(Screen.GamesReviews.label); waitFor(s(R.string.games_reviews_subtitle))
            tap(Screen.Community.label); waitFor(s(R.string.support_discord_label))
            tap(Screen.Profile.label); waitFor(s(R.string.section_vip_status))
            // Opens a route from the profile list and checks that back returns to the list.
            scrollTap(s(R.string.action_download_demo)); waitFor(s(R.string.label_test_h08_flow))
            back(scenario); waitFor(s(R.string.action_download_demo))

            tap(Screen.Discover.label)
            // Catalog entries are found by their display titles from the backend data and
            // confirmed by the package or game id that the detail screen prints.
            scrollTap("Lingo Dịch Màn Hình"); waitFor("Package: com.landario.lingo")
            back(scenario)
            scrollTap("Kiếm Hiệp Truyền Kỳ"); tap(s(R.string.tab_reviews))
            tap("Kiếm Hiệp Truyền Kỳ: cốt truyện cuốn hút"); waitFor("Game: game-kiemhiep")
            // This control is found by its content description rather than by text.
            compose.onNodeWithContentDescription(s(R.string.publish_actions_title)).performClick()
            waitFor(s(R.string.screen_review_publisher_title))
            back(scenario); waitFor("Game: game-kiemhiep")
        }
    }

    @Test
    fun playGivesTheChildItsSubtitleFileThroughTheProvider() {
        installChildApp(context, "com.landario.lingo", "3.4.0")
        Backend.signIn()
        // started returns the block's value, so the intent fired by the Play button is still
        // available after the activity has closed.
        val launch = started {
            scrollTap("Lingo Dịch Màn Hình")
            scrollTap("▶ " + s(R.string.action_play))
            // peekNextStartedActivity leaves the intent in place; nextStartedActivity on the next
            // line then consumes it.
            compose.waitUntil(15_000) { compose.waitForIdle(); shadowOf(context as Application).peekNextStartedActivity() != null }
            shadowOf(context as Application).nextStartedActivity
        }
        // Now as the child: the tree it was handed lists the file, and the file holds the server's text.
        val resolver = context.contentResolver
        // The launch intent's data is the provider tree URI, and the name column of its first row
        // gives the subtitle file name.
        val name = resolver.query(launch.data!!, null, null, null, null)!!.use {
            it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(HubSubtitleProvider.COLUMN_NAME))
        }
        // fileUri builds the file's URI from the content id and that name, and the test opens it
        // as a stream, acting as the child.
        val file = Uri.parse(HubSubtitleProviderConfig.fileUri("ct-lingo-thuat-ngu", name))
        assertEquals("1\n00:00:00,500 --> 00:00:02,000\nHP: máu, MP: năng lượng.\n",
            resolver.openInputStream(file)!!.use { String(it.readBytes()) })
        // Calls the provider's subscribe method on the tree URI with a handle id in the extras
        // bundle; each result bundle reports whether the handle is valid and, if it is not, a
        // reason.
        fun subscribe(handleId: String) = resolver.call(launch.data!!, HubSubtitleProviderConfig.METHOD_SUBSCRIBE_CONTENT, null,
            Bundle().apply { putString(HubSubtitleProvider.BUNDLE_HANDLE_ID, handleId) })!!
        assertTrue(subscribe(launch.getStringExtra("handleId")!!).getBoolean(HubSubtitleProvider.BUNDLE_VALID))
        val unknown = subscribe("hdl-unknown")
        assertFalse(unknown.getBoolean(HubSubtitleProvider.BUNDLE_VALID))
        assertEquals(HubSubtitleProvider.REASON_NOT_FOUND, unknown.getString(HubSubtitleProvider.BUNDLE_REASON))
    }

    @Test
    fun aVipGameLocksItsVipGateUntilAGrantAndShowsModuleOwnership() {
        val email = Backend.newEmail().also { Backend.signIn(it) }
        // Each call is a separate launch that opens the game and its VIP feature, so after the
        // grant the state is read by a fresh activity.
        fun vipGame(block: () -> Unit) = started { scrollTap("Nông Trại Vui Vẻ"); scrollTap("Tính năng VIP nâng cao"); block() }
        // Counts nodes described as locked: one before the grant, none after it.
        fun locked() = compose.onAllNodesWithContentDescription(s(R.string.feature_gate_locked)).fetchSemanticsNodes().size
        vipGame {
            assertEquals(1, locked())
            tap(s(R.string.tab_modules)); waitFor("Gói Việt hóa")
            // The FREE module is this account's, not yet downloaded; the one sold on its own is not.
            waitFor(s(R.string.module_state_not_downloaded))
            // The enabled download button shows that the FREE module can be used by this account.
            compose.onNode(hasClickAction() and hasText(s(R.string.action_download))).assertIsEnabled()
            waitFor(s(R.string.module_state_not_owned))
        }
        Backend.grant(email, "VIP")
        // Polls instead of asserting once, because entitlements may arrive after the screen first
        // draws.
        vipGame { compose.waitUntil(15_000) { compose.waitForIdle(); locked() == 0 } }
    }

    @Test
    fun profileShowsAVipGrantOnTheNextVisit() {
        val email = Backend.newEmail().also { Backend.signIn(it) }
        fun profile(text: String) = started { tap(Screen.Profile.label); waitFor(text) }
        profile(s(R.string.vip_none))
        val until = Instant.now().plus(30, ChronoUnit.DAYS)
        Backend.grant(email, "VIP", expiresAt = until.toString())
        // The expected text is built from the same format string and the grant's end date in the
        // system time zone: an instant 30 days ahead is shown as its local date.
        profile(s(R.string.vip_active, until.atZone(ZoneId.systemDefault()).toLocalDate().toString()))
        // VIP with no end date is active too.
        Backend.grant(Backend.newEmail().also { Backend.signIn(it) }, "VIP")
        profile(s(R.string.label_my_vip_active))
    }

    @Test
    fun firstVisitFromRegisterToLogout() {
        // A fresh address means registration never runs into an existing account.
        val email = Backend.newEmail()
        started { scenario ->
            tap(s(R.string.welcome_register_button))
            waitFor(s(R.string.label_display_name_hint))
            type(R.string.label_email, email)
            type(R.string.label_display_name_hint, "Lan")
            type(R.string.label_password, "Secret#123")
            type(R.string.label_confirm_password, "Secret#123")
            press(R.string.action_register)
            waitFor(s(R.string.label_otp))
            // The OTP is read from the test server's record of the last code sent to this address.
            type(R.string.label_otp, Backend.server.lastCode(email)!!)
            press(R.string.action_verify)
            // Verification leads to the login screen rather than signing in, so the credentials
            // are typed again.
            waitFor(s(R.string.screen_login_title))
            type(R.string.label_email, email)
            type(R.string.label_password, "Secret#123")
            press(R.string.action_login)

            scrollTap("Lingo Dịch Màn Hình"); waitFor("Package: com.landario.lingo")
            back(scenario)
            scrollTap("Kiếm Hiệp Truyền Kỳ"); tap(s(R.string.tab_reviews))
            tap("Trải nghiệm bản Việt hóa Kiếm Hiệp"); waitFor("Game: game-kiemhiep")
            // Two backs, from the review detail to the game and from the game to Discover, so the
            // tab bar is reachable again.
            back(scenario); back(scenario)

            tap(Screen.Profile.label); waitFor(email)
            scrollTap(s(R.string.logout_button))
            // The logout text appears on the list entry and again in the confirmation; onLast
            // picks the last match in tree order, the confirm button.
            compose.onAllNodesWithText(s(R.string.action_logout)).onLast().performClick()
            waitFor(s(R.string.welcome_login_button))
        }
        // After the scenario closes, the saved session must be gone, not just the screen switched.
        assertNull(runBlocking { SecureSessionStorage(context).loadSession() })
    }
}
