/*
 * Builds reviews through a newly constructed ReviewRepository and unwraps its results. The calls
 * run under runBlocking, so tests get plain values. The file also adds a string lookup on
 * Backend.context and a Compose wait for text.
 */
package com.landario.hub.ui.reviews

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.ReviewBlock
import com.landario.hub.data.api.ReviewBody
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.repository.ReviewRepository
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.testing.Backend
import kotlinx.coroutines.runBlocking

/** Reviews made through the app's repository, against the stand-in. */
object ReviewFixtures {
    fun repository() = ReviewRepository(Backend.context, ApiClient.reviewApi, SecureSessionStorage(Backend.context))

    /**
     * The cast throws when the result is not Success, so any failed repository call fails the test
     * at that point.
     */
    fun <T> ok(result: ReviewResult<T>): T = (result as ReviewResult.Success).data

    /** A draft of the signed-in account on game-nongtrai; submitted when [submit]. */
    fun draft(title: String, submit: Boolean = false): String = runBlocking {
        val id = ok(repository().createDraft(gameId = "game-nongtrai", title = title,
            body = ReviewBody(listOf(ReviewBlock.Paragraph("Nội dung $title"))))).id
        // The submit result is unwrapped only so that an error fails the test; the draft's id is
        // returned either way.
        if (submit) ok(repository().submit(id))
        id
    }

    /** The state the author (or a reviewer) sees, as the signed-in account. */
    fun state(id: String): String = runBlocking { ok(repository().getPrivateDetail(id)).state }

    fun str(id: Int, vararg args: Any): String = Backend.context.getString(id, *args)
}

/**
 * Polls for up to 10,000 ms until at least one node shows the text, then throws a timeout if none
 * has appeared.
 */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
