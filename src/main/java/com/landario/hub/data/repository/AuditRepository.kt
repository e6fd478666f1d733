package com.landario.hub.data.repository

import android.content.Context
import com.landario.hub.data.api.EntitlementApi
import com.landario.hub.data.api.GrantHistoryResponse
import com.landario.hub.data.local.SessionStorage
import java.io.IOException

/**
 * Read-only access to the user's grant-history audit trail.
 *
 * - Reads the bearer token from [SessionStorage] — never writes it.
 * - Maps HTTP errors via [ReviewFailure.fromHttpCode], network failures to
 *   [ReviewFailure.NETWORK_UNAVAILABLE].
 */
class AuditRepository private constructor(application: Context) {

    /**
     * Both dependencies are captured once here; overrides set later only apply after
     * resetInstance() and a new getInstance().
     */
    private val api: EntitlementApi = AuditApiProvider.apiFor(application)
    private val sessionStorage: SessionStorage = AuditApiProvider.storageFor(application)

    /**
     * Loads the grant history with the saved session token.
     * Errors from the API call are returned as [ReviewResult.Failure].
     */
    suspend fun listGrantHistory(
        limit: Int = 20,
        before: String? = null,
    ): ReviewResult<GrantHistoryResponse> {
        // A missing session and a missing token both report NO_AUTH before any network call.
        val session = sessionStorage.loadSession()
            ?: return ReviewResult.Failure(ReviewFailure.NO_AUTH, "NO_SESSION")
        val token = session.sessionToken ?: return ReviewResult.Failure(ReviewFailure.NO_AUTH, "NO_SESSION")

        return try {
            val response = api.getGrantHistory("Bearer $token", limit, before)
            when {
                response.isSuccessful -> {
                    // A successful response with no body is reported as UNKNOWN rather than
                    // success.
                    val body = response.body()
                        ?: return ReviewResult.Failure(ReviewFailure.UNKNOWN, "EMPTY_BODY")
                    ReviewResult.Success(body, false)
                }
                else -> ReviewResult.Failure(
                    ReviewFailure.fromHttpCode(response.code()),
                    "HTTP ${response.code()}",
                )
            }
        } catch (error: IOException) {
            // IOException is caught before the general Exception handler so network failures map
            // to NETWORK_UNAVAILABLE.
            ReviewResult.Failure(ReviewFailure.NETWORK_UNAVAILABLE, error.message)
        } catch (error: Exception) {
            ReviewResult.Failure(ReviewFailure.UNKNOWN, error.message)
        }
    }

    companion object {
        @Volatile
        private var instance: AuditRepository? = null

        fun getInstance(context: Context): AuditRepository {
            return instance ?: synchronized(this) {
                // Checked again under the lock so only one instance is built; the application
                // context is stored, not the caller's.
                instance ?: AuditRepository(context.applicationContext).also { instance = it }
            }
        }

        /** Resets the singleton so the next getInstance() rebuilds from AuditApiProvider. */
        fun resetInstance() {
            synchronized(this) { instance = null }
        }
    }
}
