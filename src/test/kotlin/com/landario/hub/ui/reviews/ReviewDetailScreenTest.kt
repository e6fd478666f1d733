/*
 * Drives ReviewDetailScreen under Robolectric in two tests. The first renders a published review
 * and checks its headings and blocks. It then fires the share, save and view-game actions, and
 * swaps the review id to show a second review's code block. The second test signs in, creates and
 * submits a draft through ReviewFixtures, and expects the not-found message in place of the
 * draft's title. Backend.connect() runs ahead of each test method, and every wait goes through
 * waitForText with its ten-second limit.
 */
package com.landario.hub.ui.reviews

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landario.hub.R
import com.landario.hub.testing.Backend
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.reviews.ReviewFixtures.str
import com.landario.hub.ui.screens.ReviewDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 3: a published review with its body, share, bookmark and "view game"; an unpublished one is not found. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ReviewDetailScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun connect() {
        Backend.connect()
    }

    @Test
    fun publishedReviewShowsItsBodySharesBookmarksAndOpensItsGame() {
        // reviewId is Compose state, so assigning it later recomposes the same screen with the new
        // id without another setContent call.
        var reviewId by mutableStateOf("rv-kh-danhgia")
        // Written only by the onGameClick callback, so it stays null until "view game" is clicked.
        var game: String? = null
        compose.setContent {
            LandaRioHubTheme { ReviewDetailScreen(reviewId = reviewId, onBackClick = {}, onGameClick = { game = it }) }
        }

        // The review arrives asynchronously, so this poll of up to ten seconds must come first;
        // the plain assertExists checks that follow rely on it having passed.
        compose.waitForText("Kiếm Hiệp Truyền Kỳ: cốt truyện cuốn hút")
        compose.onNodeWithText("Tổng quan").assertExists()
        compose.onNodeWithText("Đồ họa đẹp", substring = true).assertExists()
        compose.onNodeWithText("— Sư phụ").assertExists()
        compose.onNodeWithText("Màn hình mở đầu").assertExists()

        compose.onNodeWithContentDescription(str(R.string.action_share)).performClick()
        // The share action starts an activity on the application, and Robolectric's shadow records
        // it as the next started activity instead of launching anything.
        val chooser = shadowOf(Backend.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33 in favour of the overload that
        // takes a class, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is three newline-separated lines: the title, "Game:" with the game id,
        // and a third value.
        assertEquals(
            "Kiếm Hiệp Truyền Kỳ: cốt truyện cuốn hút\nGame: game-kiemhiep\nasset-kh-bia",
            send.getStringExtra(Intent.EXTRA_TEXT)
        )

        // The save label changing to the saved label is what shows that the bookmark was applied.
        compose.onNodeWithText(str(R.string.action_save)).performClick()
        compose.onNodeWithText(str(R.string.action_saved)).assertExists()
        compose.onNodeWithText(str(R.string.review_action_view_game)).performClick()
        assertEquals("game-kiemhiep", game)

        // A second review: its code block.
        reviewId = "rv-kh-viethoa"
        // substring = true because the bracketed text is only part of the code block's content;
        // the "ini" node is checked only after this wait succeeds.
        compose.waitForText("[ngon_ngu]", substring = true)
        compose.onNodeWithText("ini").assertExists()
    }

    @Test
    fun unpublishedReviewIsNotFound() {
        // ReviewFixtures.draft creates and submits through the repository as the signed-in
        // account, so the sign-in has to come before it.
        Backend.signIn()
        val draft = ReviewFixtures.draft("Bản nháp chưa duyệt", submit = true)
        compose.setContent { LandaRioHubTheme { ReviewDetailScreen(reviewId = draft, onBackClick = {}, onGameClick = {}) } }

        compose.waitForText(str(R.string.error_review_not_found))
        // Checks that the draft's title never rendered, so the screen did not show the unpublished
        // review behind the error.
        assertTrue(compose.onAllNodesWithText("Bản nháp chưa duyệt").fetchSemanticsNodes().isEmpty())
    }
}
