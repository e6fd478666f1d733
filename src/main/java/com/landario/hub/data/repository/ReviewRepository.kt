/*
 * Wraps the review API in suspend calls that run on the IO dispatcher and turn every outcome into
 * a ReviewResult. Public feed and detail reads use a JSON disk cache in the app cache directory. A
 * file younger than its TTL is returned without a request, a successful response overwrites it,
 * and an IOException falls back to it whatever its age. Calls that need a session load the token
 * from SessionStorage first and fail with NO_AUTH before any request if no session is stored;
 * their responses are never cached. All HTTP errors go through mapHttpError, so callers see one
 * failure enum.
 */
package com.landario.hub.data.repository

import android.content.Context
import com.google.gson.Gson
import com.landario.hub.data.api.CreateDraftRequest
import com.landario.hub.data.api.CreateDraftResponse
import com.landario.hub.data.api.GrantReviewerRequest
import com.landario.hub.data.api.GrantReviewerResponse
import com.landario.hub.data.api.PublicFeedResponse
import com.landario.hub.data.api.ReturnRequest
import com.landario.hub.data.api.ReviewApi
import com.landario.hub.data.api.ReviewBody
import com.landario.hub.data.api.ReviewDetailResponse
import com.landario.hub.data.api.StateTransitionResponse
import com.landario.hub.data.local.SessionStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.io.File
import java.io.IOException

/**
 * Repository cho hệ thống Review.
 * - Cache public feed/detail trên disk, TTL 5 phút (feed) và 10 phút (detail).
 * - Write endpoint không cache.
 * - Bearer lấy từ [SessionStorage].
 */
class ReviewRepository(
    private val context: Context,
    private val api: ReviewApi,
    private val storage: SessionStorage,
    private val gson: Gson = Gson()
) {

    // ── Public ────────────────────────────────────────────────────────────────

    suspend fun getPublicFeed(
        appId: String? = null,
        gameId: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        forceRefresh: Boolean = false
    ): ReviewResult<PublicFeedResponse> = withContext(Dispatchers.IO) {
        // For appId "a1", no gameId, page 2 and pageSize 20 the key is "app_a1_p2_s20", giving the
        // file review_feed_app_a1_p2_s20.json.
        val cacheKey = buildFeedCacheKey(appId, gameId, page, pageSize)
        val cacheFile = cacheFileFor("feed_$cacheKey")

        // Age comes from the file's modification time, which is reset on each successful write.
        // forceRefresh skips this read, but a successful fetch still rewrites the file.
        if (!forceRefresh && cacheFile.exists()) {
            val age = System.currentTimeMillis() - cacheFile.lastModified()
            if (age < CACHE_TTL_MS) {
                try {
                    val cached = gson.fromJson(cacheFile.readText(), PublicFeedResponse::class.java)
                    // If parsing throws, the catch below swallows it and the method falls through
                    // to the network.
                    return@withContext ReviewResult.Success(cached, fromCache = true)
                } catch (_: Exception) {
                    // cache hỏng → fall back network
                }
            }
        }

        try {
            val response = api.getPublicFeed(appId, gameId, page, pageSize)
            handleResponse(response, cacheFile)
        } catch (e: IOException) {
            // This fallback ignores the TTL, so after a network failure a feed of any age can come
            // back, still marked fromCache.
            val cached = readCacheOrNull(cacheFile, PublicFeedResponse::class.java)
            if (cached != null) ReviewResult.Success(cached, fromCache = true)
            else ReviewResult.Failure(ReviewFailure.NETWORK_UNAVAILABLE, e.message)
        } catch (e: Exception) {
            // Non-IO exceptions give UNKNOWN and skip the cache fallback. This catch must stay
            // after the IOException catch, or it would take those cases too.
            ReviewResult.Failure(ReviewFailure.UNKNOWN, e.message)
        }
    }

    suspend fun getPublicDetail(
        reviewId: String,
        forceRefresh: Boolean = false
    ): ReviewResult<ReviewDetailResponse> = withContext(Dispatchers.IO) {
        // Detail files are keyed only by reviewId and live for DETAIL_CACHE_TTL_MS, twice as long
        // as the feed.
        val cacheFile = cacheFileFor("detail_$reviewId")

        if (!forceRefresh && cacheFile.exists()) {
            val age = System.currentTimeMillis() - cacheFile.lastModified()
            if (age < DETAIL_CACHE_TTL_MS) {
                try {
                    val cached = gson.fromJson(cacheFile.readText(), ReviewDetailResponse::class.java)
                    return@withContext ReviewResult.Success(cached, fromCache = true)
                } catch (_: Exception) {}
            }
        }

        try {
            val response = api.getPublicDetail(reviewId)
            handleResponse(response, cacheFile)
        } catch (e: IOException) {
            val cached = readCacheOrNull(cacheFile, ReviewDetailResponse::class.java)
            if (cached != null) ReviewResult.Success(cached, fromCache = true)
            else ReviewResult.Failure(ReviewFailure.NETWORK_UNAVAILABLE, e.message)
        } catch (e: Exception) {
            ReviewResult.Failure(ReviewFailure.UNKNOWN, e.message)
        }
    }

    // ── Private ───────────────────────────────────────────────────────────────

    suspend fun createDraft(
        appId: String? = null,
        gameId: String? = null,
        title: String,
        body: ReviewBody
    ): ReviewResult<CreateDraftResponse> = withContext(Dispatchers.IO) {
        // Same token check and error mapping as callPrivateNoCache, written out inline. With no
        // stored session it returns NO_AUTH "NO_SESSION" and makes no request.
        val token = bearerOrNull() ?: return@withContext ReviewResult.Failure(
            ReviewFailure.NO_AUTH, "NO_SESSION"
        )
        try {
            val response = api.createDraft("Bearer $token", CreateDraftRequest(appId, gameId, title, body))
            handleResponseNoCache(response)
        } catch (e: IOException) {
            ReviewResult.Failure(ReviewFailure.NETWORK_UNAVAILABLE, e.message)
        } catch (e: Exception) {
            ReviewResult.Failure(ReviewFailure.UNKNOWN, e.message)
        }
    }

    /**
     * Like returnReview and publish, this returns a StateTransitionResponse; an HTTP 409 maps to
     * INVALID_STATE.
     */
    suspend fun submit(reviewId: String): ReviewResult<StateTransitionResponse> =
        callPrivateNoCache { token -> api.submit("Bearer $token", reviewId) }

    suspend fun returnReview(reviewId: String, comment: String): ReviewResult<StateTransitionResponse> =
        callPrivateNoCache { token ->
            api.returnReview("Bearer $token", reviewId, ReturnRequest(comment))
        }

    suspend fun publish(reviewId: String): ReviewResult<StateTransitionResponse> =
        callPrivateNoCache { token -> api.publish("Bearer $token", reviewId) }

    /**
     * The private detail is never written to the detail_ cache, so getPublicDetail cannot serve
     * it.
     */
    suspend fun getPrivateDetail(reviewId: String): ReviewResult<ReviewDetailResponse> =
        callPrivateNoCache { token -> api.getPrivateDetail("Bearer $token", reviewId) }

    suspend fun grantReviewer(reviewId: String, reviewerAccountId: String): ReviewResult<GrantReviewerResponse> =
        callPrivateNoCache { token ->
            api.grantReviewerPermission("Bearer $token", reviewId, GrantReviewerRequest(reviewerAccountId))
        }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private suspend fun bearerOrNull(): String? {
        // Returns null when no session is stored, which callers turn into NO_AUTH.
        val env = storage.loadSession() ?: return null
        return env.sessionToken
    }

    /**
     * The "review_" prefix and the "feed_" or "detail_" part of the name keep the two kinds of
     * cache entry apart in the shared cache directory.
     */
    private fun cacheFileFor(name: String): File =
        File(context.cacheDir, "review_$name.json")

    /**
     * Null ids are left out instead of written as "null". With both null, page 1 and size 20, the
     * key is just "p1_s20".
     */
    private fun buildFeedCacheKey(
        appId: String?, gameId: String?, page: Int, pageSize: Int
    ): String {
        val parts = mutableListOf<String>()
        if (appId != null) parts.add("app_$appId")
        if (gameId != null) parts.add("game_$gameId")
        parts.add("p$page")
        parts.add("s$pageSize")
        return parts.joinToString("_")
    }

    /**
     * Does no TTL check. Any read or parse failure gives null, so callers only need to test for
     * null.
     */
    private fun <T> readCacheOrNull(file: File, klass: Class<T>): T? = try {
        if (file.exists()) gson.fromJson(file.readText(), klass) else null
    } catch (_: Exception) { null }

    /**
     * A null cacheFile turns off caching. A successful response with a null body counts as UNKNOWN
     * "Empty body", and nothing is written.
     */
    private fun <T> handleResponse(
        response: Response<T>,
        cacheFile: File?
    ): ReviewResult<T> {
        if (response.isSuccessful) {
            val body = response.body()
                ?: return ReviewResult.Failure(ReviewFailure.UNKNOWN, "Empty body")
            if (cacheFile != null) {
                try {
                    // Creates the cache directory if it is missing. Write failures are ignored, so
                    // a failed write never turns a good response into a failure.
                    cacheFile.parentFile?.mkdirs()
                    cacheFile.writeText(gson.toJson(body))
                } catch (_: Exception) {}
            }
            return ReviewResult.Success(body, fromCache = false)
        }
        // Reads the error body as a string for the failure message; non-2xx responses never touch
        // the cache.
        return mapHttpError(response.code(), response.errorBody()?.string())
    }

    private fun <T> handleResponseNoCache(response: Response<T>): ReviewResult<T> {
        if (response.isSuccessful) {
            val body = response.body()
                ?: return ReviewResult.Failure(ReviewFailure.UNKNOWN, "Empty body")
            return ReviewResult.Success(body, fromCache = false)
        }
        return mapHttpError(response.code(), response.errorBody()?.string())
    }

    /**
     * Shared by every call that needs a token. The block gets the raw token and adds "Bearer "
     * itself.
     */
    private suspend fun <T> callPrivateNoCache(
        block: suspend (String) -> Response<T>
    ): ReviewResult<T> = withContext(Dispatchers.IO) {
        val token = bearerOrNull() ?: return@withContext ReviewResult.Failure(
            ReviewFailure.NO_AUTH, "NO_SESSION"
        )
        try {
            val response = block(token)
            handleResponseNoCache(response)
        } catch (e: IOException) {
            ReviewResult.Failure(ReviewFailure.NETWORK_UNAVAILABLE, e.message)
        } catch (e: Exception) {
            ReviewResult.Failure(ReviewFailure.UNKNOWN, e.message)
        }
    }

    /**
     * Only 401, 403, 404, 409 and 429 get their own reason. For example, a 500 falls to UNKNOWN.
     */
    private fun <T> mapHttpError(code: Int, body: String?): ReviewResult<T> {
        val reason = when (code) {
            401 -> ReviewFailure.NO_AUTH
            403 -> ReviewFailure.FORBIDDEN
            404 -> ReviewFailure.NOT_FOUND
            409 -> ReviewFailure.INVALID_STATE
            429 -> ReviewFailure.RATE_LIMITED
            else -> ReviewFailure.UNKNOWN
        }
        // The body is cut to 200 characters. A missing body prints as "null", for example "HTTP
        // 404: null".
        return ReviewResult.Failure(reason, "HTTP $code: ${body?.take(200)}")
    }

    companion object {
        /**
         * Both values are milliseconds (300000 and 600000) and are compared against the cache
         * file's age.
         */
        const val CACHE_TTL_MS = 5 * 60 * 1000       // 5 phút (feed)
        const val DETAIL_CACHE_TTL_MS = 10 * 60 * 1000 // 10 phút (detail)
    }
}
