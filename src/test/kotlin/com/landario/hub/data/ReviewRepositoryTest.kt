/*
 * Runs the review workflow against the test backend: the public feed and detail, and the draft,
 * submit, return and publish transitions with their role checks. Every call builds a new
 * repository from the shared review API and a fresh session storage, so it acts as whichever
 * account Backend.signIn saved last. The ok and failure helpers cast the result, so an unexpected
 * outcome fails with a ClassCastException.
 */
package com.landario.hub.data

import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.ReviewBlock
import com.landario.hub.data.api.ReviewBody
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.repository.ReviewFailure
import com.landario.hub.data.repository.ReviewRepository
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.testing.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewRepositoryTest {
    // Built as the view models build it.
    private fun repository() =
        ReviewRepository(Backend.context, ApiClient.reviewApi, SecureSessionStorage(Backend.context))

    @Before
    fun connect() {
        Backend.connect()
    }

    private fun <T> ok(result: ReviewResult<T>): T = (result as ReviewResult.Success).data
    private fun failure(result: ReviewResult<*>) = (result as ReviewResult.Failure).failure

    @Test
    fun publicFeedAndDetailWithItsBody() = runBlocking {
        val feed = ok(repository().getPublicFeed(gameId = "game-kiemhiep", forceRefresh = true))
        // The feed filtered by game id holds exactly these two published reviews.
        assertEquals(setOf("rv-kh-danhgia", "rv-kh-viethoa"), feed.entries.map { it.id }.toSet())

        val detail = ok(repository().getPublicDetail("rv-kh-danhgia", forceRefresh = true))
        assertEquals("PUBLISHED", detail.state)
        assertTrue(detail.body.blocks.any { it is ReviewBlock.Heading })
        assertTrue(detail.body.blocks.any { it is ReviewBlock.Paragraph })
        // An id with no review maps to NOT_FOUND.
        assertEquals(ReviewFailure.NOT_FOUND, failure(repository().getPublicDetail("rv-none", forceRefresh = true)))
    }

    @Test
    fun draftIsSubmittedThenReturnedWithAComment() = runBlocking {
        val moderator = Backend.newEmail().also { Backend.signIn(it) }
        Backend.server.setRole(moderator, "MODERATOR")
        // Signing in again moves the saved session off the moderator, so the draft below is
        // written by a different account.
        Backend.signIn()
        // Mixes a paragraph with a code block to check that both survive the round trip through
        // the private detail.
        val body = ReviewBody(listOf(ReviewBlock.Paragraph("Hay"), ReviewBlock.Code("kotlin", "val x = 1")))
        val id = ok(repository().createDraft(gameId = "game-nongtrai", title = "Nông trại", body = body)).id
        assertEquals("PENDING", ok(repository().submit(id)).state)
        // The author may not publish their own review: 403.
        assertEquals(ReviewFailure.FORBIDDEN, failure(repository().publish(id)))
        // The author can still read their own pending review through the private detail call.
        assertEquals(body.blocks, ok(repository().getPrivateDetail(id)).body.blocks)

        Backend.signIn(moderator)
        // Returning a review carries a comment and moves it to RETURNED.
        assertEquals("RETURNED", ok(repository().returnReview(id, "Thêm ảnh")).state)
        // A returned review is not pending any more: 409.
        assertEquals(ReviewFailure.INVALID_STATE, failure(repository().publish(id)))
    }

    @Test
    fun moderatorPublishesAPendingReview() = runBlocking {
        val moderator = Backend.newEmail().also { Backend.signIn(it) }
        Backend.server.setRole(moderator, "MODERATOR")
        val author = Backend.newEmail()
        // Signing in as the author makes the draft theirs; submitting it leaves it pending for the
        // moderator.
        Backend.signIn(author)
        val id = ok(repository().createDraft(appId = "app-lingo", title = "Lingo", body = ReviewBody(listOf(ReviewBlock.Paragraph("Tốt"))))).id
        ok(repository().submit(id))

        Backend.signIn(moderator)
        assertEquals("PUBLISHED", ok(repository().publish(id)).state)
        // Once published, the review is served by the public detail as well.
        assertEquals("PUBLISHED", ok(repository().getPublicDetail(id, forceRefresh = true)).state)
    }
}
