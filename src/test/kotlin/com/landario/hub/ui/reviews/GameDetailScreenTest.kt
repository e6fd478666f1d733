/*
 * Renders GameDetailScreen for one game on a newly signed-in account and walks its overview,
 * modules and reviews tabs. On each tab the test waits for loaded text before it asserts. The
 * setup fixes the device ABI list before sign-in, so module compatibility does not depend on the
 * host that runs the test. The review callback stores the tapped id for the final check.
 */
package com.landario.hub.ui.reviews

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landario.hub.R
import com.landario.hub.testing.Backend
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.reviews.ReviewFixtures.str
import com.landario.hub.ui.screens.GameDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** Job 2: a game's header with ownership, its features, its modules and its reviews. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class GameDetailScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun connect() {
        Backend.connect()
        // A 32-bit device, so a module built for arm64 only is incompatible on any host.
        ShadowBuild.setSupportedAbis(arrayOf("armeabi-v7a"))
        // A new sign-in holds only FREE, which the owned state below relies on.
        Backend.signIn()
    }

    @Test
    fun newAccountSeesTheGameFreeItsModulesAndItsReviews() {
        // Holds the id passed to onReviewClick; it stays null until a review is tapped.
        var opened: String? = null
        compose.setContent {
            LandaRioHubTheme { GameDetailScreen(gameId = "game-kiemhiep", onBackClick = {}, onReviewClick = { opened = it }) }
        }

        // A new account holds only FREE, so the game is owned as free and offered for download.
        compose.waitForText(str(R.string.state_owned))
        // The title appears exactly once on the overview.
        compose.onAllNodesWithText("Kiếm Hiệp Truyền Kỳ").assertCountEquals(1)
        compose.onNodeWithText(str(R.string.action_download)).assertExists()
        compose.onNodeWithText("Mở ứng dụng").assertExists()
        // Features are marked by content description, here the unlocked state.
        compose.onNodeWithContentDescription(str(R.string.feature_gate_unlocked)).assertExists()

        compose.onNodeWithText(str(R.string.tab_modules)).performClick()
        // The count label is matched with the same three arguments the screen should pass, so the
        // check follows the resource's wording.
        compose.waitForText(str(R.string.game_module_count_label, 1, 2, 2))
        compose.onNodeWithText("v1.2.0 · 18", substring = true).assertExists()
        compose.onNodeWithText("v1.0.3 · 70", substring = true).assertExists()
        // Only the arm64-only module is incompatible, and it names the ABI it needs.
        compose.onNodeWithText("CPU không hỗ trợ: arm64-v8a").assertExists()
        compose.onAllNodesWithText(str(R.string.state_incompatible)).assertCountEquals(1)

        compose.onNodeWithText(str(R.string.tab_reviews)).performClick()
        compose.waitForText("Kiếm Hiệp Truyền Kỳ: cốt truyện cuốn hút")
        // A review of another app stays out of this game's reviews.
        compose.onAllNodesWithText("Lingo: dịch màn hình nhanh và gọn").assertCountEquals(0)
        compose.onNodeWithText("Trải nghiệm bản Việt hóa Kiếm Hiệp").performClick()
        // Tapping the translated review passes its id to onReviewClick.
        assertEquals("rv-kh-viethoa", opened)
    }
}
