/*
 * Composes GamesReviewsScreen against the Backend feed, checks that the kind chips filter the
 * feed, and checks that tapping a tile reports the review id. The test waits for the translated
 * entry before any check, since the feed loads asynchronously. The chip taps then narrow the same
 * list in place.
 */
package com.landario.hub.ui.reviews

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landario.hub.R
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.reviews.ReviewFixtures.str
import com.landario.hub.ui.screens.GamesReviewsScreen
import com.landario.hub.testing.Backend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1: the published feed from the stand-in, filtered by kind; a tap opens a review. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class GamesReviewsScreenTest {
    // The feed's load resumes on the test scheduler, so it sets its state on the main thread as
    // the app's own dispatcher does. The default unconfined one sets it from the IO thread, where
    // it can race the list's measure and never show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    @Before
    fun connect() {
        Backend.connect()
    }

    @Test
    fun feedIsFilteredByKindAndATapOpensAReview() {
        // One title of each kind, used to see which kind each chip hides.
        val review = "Kiếm Hiệp Truyền Kỳ: cốt truyện cuốn hút"
        val translated = "Trải nghiệm bản Việt hóa Kiếm Hiệp"
        var opened: String? = null
        compose.setContent { LandaRioHubTheme { GamesReviewsScreen(onReviewClick = { opened = it }) } }

        compose.waitForText(translated)
        compose.onNodeWithText(review).assertExists()
        compose.onNodeWithText("Lingo: dịch màn hình nhanh và gọn").assertExists()

        compose.onNodeWithText(str(R.string.label_translated)).performClick()
        // The Translated chip hides review entries and keeps other translated ones.
        compose.onAllNodesWithText(review).assertCountEquals(0)
        compose.onNodeWithText("Nông Trại bản tiếng Việt cho cả nhà").assertExists()

        // The chip comes before the tiles' own "Review" buttons.
        compose.onAllNodesWithText(str(R.string.btn_review))[0].performClick()
        // With the Review chip on, translated entries are hidden and the review stays clickable.
        compose.onAllNodesWithText(translated).assertCountEquals(0)
        compose.onNodeWithText(review).performClick()
        // The tap passes the review's id to onReviewClick.
        assertEquals("rv-kh-danhgia", opened)
    }
}
