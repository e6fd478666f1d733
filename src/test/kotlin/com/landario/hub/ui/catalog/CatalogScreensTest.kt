/*
 * Drives the Discover, App detail and Installed composables under Robolectric, each fed by a
 * CatalogViewModel from catalog(), so every screen in a test reads the catalog through this test's
 * Application. Catalog data loads asynchronously, so each test waits for a known entry to appear
 * by text before it clicks or asserts. Navigation callbacks append tagged ids to the shared opened
 * list, which lets the test check the order of clicks as one list. One test seeds CatalogCache
 * with a foreign public key to reach the verification error. Another preloads the repository so
 * the Installed screen's first load comes from the cache.
 */
package com.landario.hub.ui.catalog

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.landario.hub.R
import com.landario.hub.data.cache.CatalogCache
import com.landario.hub.data.repository.CatalogRepository
import com.landario.hub.testing.Backend
import com.landario.hub.testing.installChildApp
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.screens.AppDetailScreen
import com.landario.hub.ui.screens.DiscoverScreen
import com.landario.hub.ui.screens.InstalledScreen
import com.landario.hub.ui.viewmodel.CatalogViewModel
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
import java.security.KeyPairGenerator
import java.util.Base64

/** Discover, App detail and Installed through the app's CatalogViewModel against the stand-in's signed catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class CatalogScreensTest {
    /**
     * The rule gives each test a fresh activity, so view models and composition state never carry
     * over from one test to the next.
     */
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Entries are "app:", "game:" or "action:" plus the item id, in click order; JUnit builds a
     * new instance per test, so the list starts empty each time.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun connect() {
        // Runs before every test and before any setContent, so the backend is ready before a
        // screen starts loading.
        Backend.connect()
    }

    /**
     * The screens' view model, made for this test's application and kept in the activity's store, so the screens'
     * own viewModel() calls find it (the default factory keeps the first test's application).
     */
    @Composable
    private fun catalog() = viewModel { CatalogViewModel(context as Application) }

    /**
     * Assertions format the app's own string resources instead of hard-coding their text, so they
     * follow the resources in the current locale.
     */
    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * True when any node's whole text equals text exactly; the tests also use it negated to check
     * that an entry has left the list.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * If the text never appears, waitUntil throws after ten seconds, which fails the test instead
     * of letting it hang.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    @Test
    fun discoverShowsTheCatalogFiltersSearchesAndOpensItems() {
        compose.setContent {
            LandaRioHubTheme {
                // The three lambdas get the ids for opening an app, opening a game and the card's
                // action, each tagged so the final list can tell them apart.
                DiscoverScreen({ opened += "app:$it" }, { opened += "game:$it" }, { opened += "action:$it" }, viewModel = catalog())
            }
        }
        waitFor("Lingo Dịch Màn Hình")
        // Once the first entry is shown, the other entries from the same load are checked at once,
        // without waiting.
        listOf("Đọc Truyện Plus", "Kiếm Hiệp Truyền Kỳ", "Nông Trại Vui Vẻ").forEach { assertTrue(it, shown(it)) }
        assertFalse("a withdrawn app is not offered", shown("OCR Cũ"))

        compose.onNodeWithText("Lingo Dịch Màn Hình").performClick()
        // The first Install button belongs to the Lingo card and reports through the action
        // callback, which gives "action:app-lingo".
        compose.onAllNodesWithText(s(R.string.action_install)).onFirst().performClick()
        compose.onNodeWithText("Nông Trại Vui Vẻ").performClick()
        // The first Coming Soon button reports game-kiemhiep through the game callback, which
        // gives the fourth entry of the expected list.
        compose.onAllNodesWithText("Coming Soon").onFirst().performClick()
        assertEquals(listOf("app:app-lingo", "action:app-lingo", "game:game-nongtrai", "game:game-kiemhiep"), opened)

        // VIP: the VIP app and the VIP game only; Free: the others.
        compose.onAllNodesWithText(s(R.string.filter_vip)).onFirst().performClick()
        // The filter applies asynchronously; Kiếm Hiệp leaving while Nông Trại stays shows the VIP
        // filter has taken effect.
        compose.waitUntil(10_000) { shown("Nông Trại Vui Vẻ") && !shown("Kiếm Hiệp Truyền Kỳ") }
        assertTrue(shown("Đọc Truyện Plus") && !shown("Lingo Dịch Màn Hình"))
        compose.onNodeWithText(s(R.string.filter_free)).performClick()
        // Free is the complement: Lingo comes back, while the VIP app and the VIP game drop out.
        compose.waitUntil(10_000) { shown("Lingo Dịch Màn Hình") && !shown("Đọc Truyện Plus") && !shown("Nông Trại Vui Vẻ") }

        // The test goes back to All before searching, so the search runs over the whole catalog
        // and not the Free subset.
        compose.onNodeWithText(s(R.string.filter_all)).performClick()
        // The search field is the only node with a set-text action, so this matcher finds it
        // without a tag.
        compose.onNode(hasSetTextAction()).performTextReplacement("nông")
        compose.waitUntil(10_000) { shown("Nông Trại Vui Vẻ") && !shown("Kiếm Hiệp Truyền Kỳ") }
        // "nông" matches the game while no app matches, so one empty-search message shows for the
        // apps part alone.
        assertTrue(shown(s(R.string.state_empty_search)) && !shown("Lingo Dịch Màn Hình"))
        compose.onNode(hasSetTextAction()).performTextReplacement("không có gì")
        // A query that matches nothing empties both parts, so the message shows twice; the wait is
        // on that count.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s(R.string.state_empty_search)).fetchSemanticsNodes().size == 2 }
    }

    /**
     * The signature check fails only because of the key saved beforehand; the retry then shows
     * that the refused key does not stick.
     */
    @Test
    fun aCatalogThatDoesNotVerifyShowsTheErrorStateAndRetryReloads() {
        // The key the app trusts is not the one the stand-in signs with.
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // clear() first drops anything cached earlier, then the foreign key is stored as PEM: its
        // X.509 encoding in MIME Base64, wrapped at 76 characters, between the BEGIN and END
        // lines.
        CatalogCache(context).apply { clear() }.savePublicKey(
            "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(other.public.encoded) + "\n-----END PUBLIC KEY-----\n"
        )
        compose.setContent { LandaRioHubTheme { DiscoverScreen({}, {}, {}, viewModel = catalog()) } }
        // The error state shows its code through the error_code_label format, here filled with
        // SIGNATURE_INVALID.
        waitFor(s(R.string.error_code_label, "SIGNATURE_INVALID"))
        // No entry from the unverified catalog reaches the list.
        assertFalse(shown("Lingo Dịch Màn Hình"))
        // The refused key was dropped: retry fetches the server's key and the catalog loads.
        compose.onNodeWithText(s(R.string.action_retry)).performClick()
        waitFor("Lingo Dịch Màn Hình")
    }

    /**
     * appId is Compose state, so each assignment recomposes AppDetailScreen with a new id under
     * the same view model, and each switch must load the new app.
     */
    @Test
    fun appDetailShowsBadgesAndPlaysInstallsOrGoesBack() {
        // Lingo is put on the device at 3.4.0, so its page shows that version and offers Play
        // instead of Install.
        installChildApp(context, "com.landario.lingo", "3.4.0")
        var appId by mutableStateOf("app-lingo")
        // Counts how many times onBackClick fires; it is checked once, at the end.
        var back = 0
        compose.setContent { LandaRioHubTheme { AppDetailScreen(appId, onBackClick = { back++ }, viewModel = catalog()) } }
        waitFor("Package: com.landario.lingo")
        assertTrue(shown("Version: 3.4.0") && shown(s(R.string.state_free)) && !shown(s(R.string.state_vip)))
        assertTrue(shown("▶ " + s(R.string.action_play)))

        appId = "app-doctruyen"
        waitFor("Package: com.landario.doctruyen")
        assertTrue(shown(s(R.string.state_vip)))
        compose.onNodeWithText(s(R.string.action_install)).performClick()
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity takes the most recent one off its queue.
        val store = shadowOf(context as Application).nextStartedActivity
        // Install opens the store's details page for the package, not a download inside the app.
        assertEquals("https://play.google.com/store/apps/details?id=com.landario.doctruyen", store.dataString)

        appId = "app-phude"
        waitFor("Package: com.landario.phude")
        // An app built for another ABI shows the incompatible label together with the ABI it
        // needs.
        assertTrue(shown(s(R.string.label_incompatible)) && shown("⚠️ ABI không tương thích: arm64-v8a"))
        // The action turns into an Unavailable button that cannot be clicked.
        compose.onNodeWithText(s(R.string.label_unavailable)).assertIsNotEnabled()

        // An id missing from the catalog shows the not-in-catalog state with its own Back button.
        appId = "app-khong-co"
        waitFor(s(R.string.label_app_not_in_catalog))
        compose.onNodeWithText(s(R.string.action_back)).performClick()
        // A single tap on Back calls onBackClick exactly once.
        assertEquals(1, back)
    }

    /**
     * Needs a catalog cached beforehand and an installed child app; these give the cache banner,
     * the installed sections and the update offer.
     */
    @Test
    fun installedShowsSectionsBannersAndTheUpdateOutcome() {
        // Lingo 3.4.0 on the device places it among installed apps, and it is older than the
        // catalog's 3.5.0, which makes the update button appear.
        installChildApp(context, "com.landario.lingo", "3.4.0")
        // A catalog fetched earlier: the screen's first load is served from the cache.
        runBlocking { CatalogRepository.getInstance(context).loadCatalog(force = true) }
        compose.setContent { LandaRioHubTheme { InstalledScreen({ opened += "app:$it" }, { opened += "game:$it" }, { opened += "action:$it" }, viewModel = catalog()) } }
        waitFor("Lingo Dịch Màn Hình")
        // The banner shows that this data came from the cache filled before composing.
        assertTrue(shown(s(R.string.cache_banner_message)) && shown("Kiếm Hiệp Truyền Kỳ"))
        // Formatting with an empty argument keeps the format's fixed wording; substring matching
        // then finds the timestamp line whatever time it shows.
        assertTrue(compose.onAllNodesWithText(s(R.string.format_updated_at, ""), substring = true).fetchSemanticsNodes().isNotEmpty())

        compose.onNodeWithText("Kiếm Hiệp Truyền Kỳ").performClick()
        compose.onNodeWithText("Lingo Dịch Màn Hình").performClick()
        // Each row reports through its own callback, game or app, in the order tapped.
        assertEquals(listOf("game:game-kiemhiep", "app:app-lingo"), opened)

        // Collapsible sections; the withdrawn app sits in the hidden section.
        compose.onNodeWithText(s(R.string.installed_apps_section, 1)).performClick()
        // Tapping the apps header, which counts one app, collapses that section and hides Lingo.
        compose.waitUntil(10_000) { !shown("Lingo Dịch Màn Hình") }
        compose.onNodeWithText(s(R.string.installed_hidden_section, 1)).performClick()
        // Tapping the hidden header, which counts one app, shows the withdrawn app together with
        // its withdrawn status.
        waitFor("OCR Cũ")
        assertTrue(shown(s(R.string.hidden_status_withdrawn)))

        // Update check for the installed package, the prompt, then its outcome.
        waitFor(s(R.string.update_button_prefix, "3.5.0"))
        // The button appears only after the update check compares the installed 3.4.0 with the
        // catalog's 3.5.0.
        compose.onNodeWithText(s(R.string.update_button_prefix, "3.5.0")).performClick()
        waitFor(s(R.string.update_dialog_new_version, "3.5.0"))
        // The dialog shows both versions, the new one and the installed 3.4.0.
        assertTrue(shown(s(R.string.update_dialog_current_version, "3.4.0")))
        // The screen may also show Update text, so the matcher limits itself to the node inside
        // the dialog.
        compose.onNode(hasText(s(R.string.action_update)) and hasAnyAncestor(isDialog())).performClick()
        // The catalog's release names another signing key than the installed one: refused, and said so.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("(mã REJECTED)", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
