/*
 * Tests ReviewPublisherScreen both through the app's nav host and on its own. Before each test,
 * two fresh accounts sign in and the first is given the MODERATOR role. The author signs in last,
 * so drafts made in a test belong to the author; tests switch accounts later with Backend.signIn.
 * Outcomes are read from the screen's texts and from the review's state fetched through
 * ReviewFixtures.state. The onPublishSuccess count confirms the success path.
 */
package com.landario.hub.ui.reviews

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.landario.hub.R
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.landario.hub.model.ReviewStatus
import com.landario.hub.navigation.LandaRioHubNavHost
import com.landario.hub.navigation.Screen
import com.landario.hub.testing.Backend
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.components.UserRole
import com.landario.hub.ui.reviews.ReviewFixtures.state
import com.landario.hub.ui.reviews.ReviewFixtures.str
import com.landario.hub.ui.screens.ReviewPublisherScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: the route offers what the review's state and the account allow; the author submits, a moderator returns with a comment or publishes; 403 and 409 show the code's messages. */
@RunWith(RobolectricTestRunner::class)
class ReviewPublisherScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * JUnit creates a new instance for each test method, so every test gets its own pair of new
     * emails.
     */
    private val author = Backend.newEmail()
    private val moderator = Backend.newEmail()
    /**
     * Counts onPublishSuccess calls from the screen set up by show(); awaitSuccess waits for
     * exactly one of them.
     */
    private var succeeded = 0

    @Before
    fun accounts() {
        Backend.connect()
        Backend.signIn(moderator)
        Backend.server.setRole(moderator, "MODERATOR")
        Backend.signIn(author)
    }

    /**
     * The status and role are handed in directly, so the buttons shown can differ from the
     * review's real state and the signed-in account's rights; the later tests use this to reach
     * the server's refusals.
     */
    private fun show(id: String, status: ReviewStatus, role: UserRole) = compose.setContent {
        LandaRioHubTheme {
            ReviewPublisherScreen(reviewId = id, reviewStatus = status, userRole = role, onBackClick = {},
                onPublishSuccess = { succeeded++ })
        }
    }

    // Idling lets the main looper hand the view model's result on to the screen.
    private fun awaitSuccess() = compose.waitUntil(10_000) { compose.waitForIdle(); succeeded == 1 }

    @Test
    fun theRouteOffersOnlyWhatTheReviewsStateAndTheAccountsFlagsAllow() {
        val id = ReviewFixtures.draft("Bài gửi duyệt")
        lateinit var nav: NavHostController
        compose.setContent { LandaRioHubTheme { nav = rememberNavController(); LandaRioHubNavHost(nav) } }
        // The route counts as left once the controller is back at Discover; idling inside each
        // poll lets pending navigation settle before the route is read.
        fun atDiscover() = compose.waitUntil(10_000) { compose.waitForIdle(); nav.currentDestination?.route == Screen.Discover.route }
        fun open(reviewId: String, status: String) {
            atDiscover()
            // NavController calls have to run on the main thread.
            compose.runOnUiThread { nav.navigate("review-publisher/$reviewId") }
            // Waiting for the status label with the expected state also proves that the screen has
            // loaded that review.
            compose.waitForText(str(R.string.review_publisher_status_label, status))
        }
        fun shown(id: Int) = compose.onAllNodesWithText(str(id)).fetchSemanticsNodes().isNotEmpty()
        // The order is fixed: each assertion below compares shown flags for submit, return and
        // publish in exactly this order.
        val actions = listOf(R.string.label_send_for_review, R.string.action_return, R.string.action_publish)

        // The author's draft: submit only, and submitting leaves the route.
        open(id, "DRAFT")
        assertEquals(listOf(true, false, false), actions.map(::shown))
        compose.onNodeWithText(str(R.string.label_send_for_review)).performClick()
        // Submitting pops back to Discover; the new state is then read through the repository, not
        // from the screen.
        atDiscover()
        assertEquals("PENDING", state(id))

        // A moderator on the pending review: return and publish.
        Backend.signIn(moderator)
        open(id, "PENDING")
        assertEquals(listOf(false, true, true), actions.map(::shown))

        // A published review: nothing to do.
        compose.runOnUiThread { nav.popBackStack() }
        open("rv-kh-danhgia", "PUBLISHED")
        assertEquals(listOf(false, false, false), actions.map(::shown))
    }

    @Test
    fun moderatorReturnsWithACommentAndAnEmptyOneIsRefusedBeforeAnyRequest() {
        val id = ReviewFixtures.draft("Bài cần sửa", submit = true)
        Backend.signIn(moderator)
        show(id, ReviewStatus.PENDING, UserRole.MODERATOR)

        // Clicking return with the comment empty shows the required-comment message, and the
        // review stays PENDING.
        compose.onNodeWithText(str(R.string.action_return)).performClick()
        compose.onNodeWithText(str(R.string.review_publisher_comment_required)).assertExists()
        assertEquals("PENDING", state(id))

        compose.onNodeWithText(str(R.string.label_return_reason_hint)).performTextInput("Thêm ảnh chụp màn hình")
        compose.onNodeWithText(str(R.string.action_return)).performClick()
        awaitSuccess()
        assertEquals("RETURNED", state(id))
    }

    @Test
    fun authorMayNotPublishItsOwnReviewThenAModeratorPublishesIt() {
        val id = ReviewFixtures.draft("Bài chờ xuất bản", submit = true)
        // The author is still signed in, but the screen is told the role is MODERATOR, so the
        // publish button appears and the server answers with 403.
        show(id, ReviewStatus.PENDING, UserRole.MODERATOR)

        compose.onNodeWithText(str(R.string.action_publish)).performClick()
        compose.waitForText(str(R.string.review_publisher_publish_failed))
        compose.onNodeWithText("HTTP 403", substring = true).assertExists()

        // The account changes without recreating the screen, so the next click is made as the
        // moderator.
        Backend.signIn(moderator)
        compose.onNodeWithText(str(R.string.action_publish)).performClick()
        awaitSuccess()
        assertEquals("PUBLISHED", state(id))
    }

    @Test
    fun publishingAReviewThatIsNotPendingShowsTheConflict() {
        // This draft is never submitted, so it is still DRAFT while the screen is told PENDING;
        // publishing it gives 409, and onPublishSuccess is never called.
        val id = ReviewFixtures.draft("Bài chưa gửi")
        Backend.signIn(moderator)
        show(id, ReviewStatus.PENDING, UserRole.MODERATOR)

        compose.onNodeWithText(str(R.string.action_publish)).performClick()
        compose.waitForText(str(R.string.review_publisher_publish_failed))
        compose.onNodeWithText("HTTP 409", substring = true).assertExists()
        assertEquals(0, succeeded)
    }
}
