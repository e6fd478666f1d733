/*
 * Fetches the account's entitlement snapshot from the server with a bearer token taken from
 * session storage, and turns it into Result, EntitlementCheck or ReviewResult values for different
 * callers. loadEntitlements is the only method that writes the cache. checkDownload, checkUse and
 * checkOwned read the cache only after the network call throws an IOException. grant and revoke
 * send operator requests, each tagged with a fresh idempotency key. The companion object keeps one
 * shared instance built from the application context.
 */
package com.landario.hub.data.repository

import android.content.Context

import com.google.gson.Gson
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.EntitlementApi
import com.landario.hub.data.api.EntitlementsResponse
import com.landario.hub.data.api.GrantRequest
import com.landario.hub.data.api.GrantResponse
import com.landario.hub.data.api.ModuleEntitlementDto
import com.landario.hub.data.api.RevokeRequest
import com.landario.hub.data.api.RevokeResponse
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.local.SessionStorage

import java.io.IOException
import java.time.Instant
import java.util.UUID

/**
 * Loads and checks entitlements through [EntitlementApi] using the stored session
 * token, caching the last successful response for offline fallback.
 */
class EntitlementRepository(
    private val context: Context,
    private val api: EntitlementApi,
    private val storage: SessionStorage,
    private val cache: EntitlementCacheStore,
    private val gson: Gson = Gson(),
) {

    /**
     * Load entitlements — cache first unless [force], otherwise from the server,
     * saving a successful response to the cache.
     */
    suspend fun loadEntitlements(force: Boolean = false): Result<EntitlementsResponse> {
        // Cache fast-path
        if (!force) {
            // A cache hit returns immediately, with no token and no network call; load() returning
            // null falls through to the server path.
            cache.load()?.let { return Result.success(it) }
        }

        // The session is checked only after a cache miss or a forced load, so a cached snapshot
        // can still be returned while signed out.
        val bearer = bearerOrNull() ?: return Result.failure(IOException("NO_SESSION"))

        val resp = try {
            // Only IOException is turned into a failed Result here; any other exception from the
            // call reaches the caller.
            api.getEntitlements("Bearer $bearer")
        } catch (e: IOException) {
            return Result.failure(e)
        }
        return if (resp.isSuccessful) {
            val body = resp.body() ?: return Result.failure(IOException("EMPTY_BODY"))
            // Only a successful response with a body is saved, so an HTTP error or an empty body
            // never overwrites the last good snapshot.
            cache.save(body)
            Result.success(body)
        } else {
            // For example, a 401 status yields a failure whose message is "HTTP 401".
            Result.failure(IOException("HTTP ${resp.code()}"))
        }
    }

    /**
     * Always asks the server first and never writes the cache; the cache is read only when the
     * call throws an IOException.
     */
    suspend fun checkDownload(releaseId: String): EntitlementCheck {
        if (releaseId.isBlank()) return EntitlementCheck.Deny("NOT_FOUND", null)

        val bearer = bearerOrNull() ?: return EntitlementCheck.Deny("NO_AUTH", null)

        return try {
            val resp = api.getEntitlements("Bearer $bearer")
            // An HTTP error status does not throw, so it gets no cache fallback; a 503 gives
            // Deny("HTTP_503").
            if (!resp.isSuccessful) return EntitlementCheck.Deny("HTTP_${resp.code()}", null)
            val ents = resp.body() ?: return EntitlementCheck.Deny("EMPTY_BODY", null)
            evaluateDownloadLocal(ents, releaseId, source = "SERVER")
        } catch (e: IOException) {
            // Try cache fallback
            val cached = cache.load()
            if (cached != null) {
                val check = evaluateDownloadLocal(cached, releaseId, source = "CACHE")
                // Offline, the snapshot can only allow. A Deny computed from it is replaced by
                // Offline, so callers never see a denial drawn from possibly stale data.
                return if (check is EntitlementCheck.Allow) check else EntitlementCheck.Offline
            }
            EntitlementCheck.Offline
        }
    }

    suspend fun checkUse(contentId: String): EntitlementCheck {
        if (contentId.isBlank()) return EntitlementCheck.Deny("NOT_FOUND", null)

        val bearer = bearerOrNull() ?: return EntitlementCheck.Deny("NO_AUTH", null)

        return try {
            val resp = api.getEntitlements("Bearer $bearer")
            if (!resp.isSuccessful) return EntitlementCheck.Deny("HTTP_${resp.code()}", null)
            val ents = resp.body() ?: return EntitlementCheck.Deny("EMPTY_BODY", null)
            evaluateUseLocal(ents, contentId, source = "SERVER")
        } catch (e: IOException) {
            val cached = cache.load()
            // Unlike checkDownload, a Deny computed from the cache is returned as-is, with its
            // reason and required tier.
            if (cached != null) evaluateUseLocal(cached, contentId, source = "CACHE")
            else EntitlementCheck.Offline
        }
    }

    /**
     * Each call builds a new request with a new idempotency key, so calling grant again from the
     * caller's side does not reuse the earlier key.
     */
    suspend fun grant(
        accountId: String?,
        type: String,
        moduleId: String? = null,
        reason: String,
        expiresAt: String? = null,
        actor: String,
        source: String = "OPERATOR_DEMO",
    ): Result<GrantResponse> {
        val bearer = bearerOrNull() ?: return Result.failure(IOException("NO_SESSION"))
        val body = GrantRequest(
            accountId = accountId,
            type = type,
            moduleId = moduleId,
            reason = reason,
            expiresAt = expiresAt,
            idempotencyKey = generateIdempotencyKey(),
            actor = actor,
            source = source,
        )
        return try {
            val resp = api.grant("Bearer $bearer", body)
            // A successful status with no body still counts as success, carrying ok = false,
            // so callers must check that flag as well.
            if (resp.isSuccessful) Result.success(resp.body() ?: GrantResponse(ok = false))
            else Result.failure(IOException("HTTP ${resp.code()}"))
        } catch (e: IOException) { Result.failure(e) }
    }

    suspend fun revoke(
        entitlementId: String,
        accountId: String? = null,
        reason: String,
        actor: String,
        source: String = "OPERATOR_DEMO",
    ): Result<RevokeResponse> {
        val bearer = bearerOrNull() ?: return Result.failure(IOException("NO_SESSION"))
        val body = RevokeRequest(
            entitlementId = entitlementId,
            accountId = accountId,
            reason = reason,
            idempotencyKey = generateIdempotencyKey(),
            actor = actor,
            source = source,
        )
        return try {
            val resp = api.revoke("Bearer $bearer", body)
            // As in grant, a success status without a body becomes RevokeResponse(ok = false), so
            // callers must check ok as well as the Result.
            if (resp.isSuccessful) Result.success(resp.body() ?: RevokeResponse(ok = false))
            else Result.failure(IOException("HTTP ${resp.code()}"))
        } catch (e: IOException) { Result.failure(e) }
    }

    // =========================================================================
    // Review gate methods (no session → NO_AUTH)
    // =========================================================================

    /**
     * Load the owned module list from the server.
     * No session → NO_AUTH. Network failure → NETWORK_UNAVAILABLE.
     */
    suspend fun loadOwnedModules(): ReviewResult<List<ModuleEntitlementDto>> {
        val bearer = bearerOrNull() ?: return ReviewResult.Failure(ReviewFailure.NO_AUTH, "NO_SESSION")

        return try {
            val resp = api.getEntitlements("Bearer $bearer")
            if (!resp.isSuccessful) {
                // The status is mapped to a ReviewFailure by fromHttpCode, and the raw code is
                // kept in the message.
                return ReviewResult.Failure(ReviewFailure.fromHttpCode(resp.code()), "HTTP ${resp.code()}")
            }
            val body = resp.body() ?: return ReviewResult.Failure(ReviewFailure.UNKNOWN, "EMPTY_BODY")
            // Only the module list is returned, so the free and vip flags are dropped; this path
            // neither reads nor writes the cache.
            ReviewResult.Success(body.modules, fromCache = false)
        } catch (e: IOException) {
            ReviewResult.Failure(ReviewFailure.NETWORK_UNAVAILABLE, e.message)
        } catch (e: Exception) {
            // Any exception other than IOException is reported as UNKNOWN instead of propagating.
            ReviewResult.Failure(ReviewFailure.UNKNOWN, e.message)
        }
    }

    /**
     * Ownership check for [moduleId]; falls back to the cache on network failure.
     * moduleId == null checks free / VIP eligibility.
     */
    suspend fun checkOwned(moduleId: String?): ReviewResult<Boolean> {
        val bearer = bearerOrNull() ?: return ReviewResult.Failure(ReviewFailure.NO_AUTH, "NO_SESSION")
        return try {
            val resp = api.getEntitlements("Bearer $bearer")
            if (!resp.isSuccessful) {
                // Unlike loadOwnedModules, every non-success status maps to UNKNOWN here.
                return ReviewResult.Failure(ReviewFailure.UNKNOWN, "HTTP ${resp.code()}")
            }
            val ents = resp.body() ?: return ReviewResult.Failure(ReviewFailure.UNKNOWN, "EMPTY_BODY")
            val owned = if (moduleId == null) {
                ents.free || ents.vip
            } else {
                // A module counts as owned when it is listed or when the account is vip or free.
                // For example, with moduleId "m1", an empty module list and vip true, the result
                // is true. vipExpiresAt is not consulted on this path.
                ents.modules.any { it.moduleId == moduleId } || ents.vip || ents.free
            }
            ReviewResult.Success(owned)
        } catch (e: IOException) {
            val cached = cache.load()
            if (cached != null) {
                val owned = if (moduleId == null) cached.free || cached.vip
                        else cached.modules.any { it.moduleId == moduleId } || cached.vip || cached.free
                // The same rule is applied to the cached snapshot, and fromCache = true marks the
                // answer as coming from stored data.
                ReviewResult.Success(owned, fromCache = true)
            } else ReviewResult.Failure(ReviewFailure.NETWORK_UNAVAILABLE, e.message)
        } catch (e: Exception) {
            ReviewResult.Failure(ReviewFailure.UNKNOWN, e.message)
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private suspend fun bearerOrNull(): String? = storage.loadSession()?.sessionToken

    /**
     * The rules are checked in order: free allows, then a VIP flag with no expiry or a future
     * expiry allows, and anything else is denied. releaseId plays no part in the decision. With
     * vip true and an expiry in the past, the result is Deny("EXPIRED", null). With vip false and
     * free false, it is Deny("VIP_REQUIRED", "VIP").
     */
    private fun evaluateDownloadLocal(
        ents: EntitlementsResponse,
        @Suppress("UNUSED_PARAMETER") releaseId: String,
        source: String,
    ): EntitlementCheck {
        if (ents.free) return EntitlementCheck.Allow(source)
        // VIP without expiry, or with an expiry still in the future
        if (ents.vip && (ents.vipExpiresAt == null || isFuture(ents.vipExpiresAt))) {
            return EntitlementCheck.Allow(source)
        }
        return EntitlementCheck.Deny(
            if (!ents.vip) "VIP_REQUIRED" else "EXPIRED",
            requiredTier = if (!ents.vip) "VIP" else null,
        )
    }

    /**
     * Applies the same rules as evaluateDownloadLocal; contentId does not affect the outcome.
     */
    private fun evaluateUseLocal(
        ents: EntitlementsResponse,
        @Suppress("UNUSED_PARAMETER") contentId: String,
        source: String,
    ): EntitlementCheck {
        if (ents.free) return EntitlementCheck.Allow(source)
        // VIP without expiry, or with an expiry still in the future
        if (ents.vip && (ents.vipExpiresAt == null || isFuture(ents.vipExpiresAt))) {
            return EntitlementCheck.Allow(source)
        }
        return EntitlementCheck.Deny(
            if (!ents.vip) "VIP_REQUIRED" else "EXPIRED",
            requiredTier = if (!ents.vip) "VIP" else null,
        )
    }

    private fun isFuture(isoTimestamp: String): Boolean {
        return try {
            // A timestamp that Instant.parse rejects counts as not in the future, so a VIP account
            // with a malformed expiry is denied as EXPIRED.
            Instant.parse(isoTimestamp).isAfter(Instant.now())
        } catch (e: Exception) { false }
    }

    private fun generateIdempotencyKey(): String {
        // Produces a random UUID string, so every grant or revoke request carries a distinct key.
        return UUID.randomUUID().toString()
    }

    companion object {
        @Volatile private var instance: EntitlementRepository? = null

        fun getInstance(context: Context): EntitlementRepository {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two instances.
                instance ?: build(context).also { instance = it }
            }
        }

        fun resetInstance() {
            // The next getInstance call builds a new repository; callers that already hold a
            // reference keep using the old one.
            synchronized(this) { instance = null }
        }

        private fun build(context: Context): EntitlementRepository {
            // The application context is used for storage, the cache and the repository itself, so
            // the singleton holds no shorter-lived context.
            val app = context.applicationContext
            val storage = SecureSessionStorage(app)
            val cache = EntitlementCache(app)
            val api = ApiClient.entitlementApi
            return EntitlementRepository(
                context = app,
                api = api,
                storage = storage,
                cache = cache,
            )
        }
    }
}
