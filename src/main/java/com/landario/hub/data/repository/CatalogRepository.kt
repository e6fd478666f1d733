/*
 * Loads a signed catalog snapshot, reusing the cached copy when its version matches the server
 * revision and the cache is not stale, and publishes every outcome through a StateFlow. A verifier
 * built from a public key, taken from the cache or the API, is kept in a volatile field until a
 * failed signature check discards it. loadCatalog runs through Loading, the verifier, and the
 * revision, then either re-verifies the cached snapshot or downloads, verifies and saves a new
 * one. Fetch failures fall back to cached or demo data, marked as served from cache.
 */
package com.landario.hub.data.repository

import android.content.Context
import android.util.Log

import com.landario.hub.data.api.CatalogApi
import com.landario.hub.data.api.CatalogApiError
import com.landario.hub.data.api.CatalogApiException
import com.landario.hub.data.api.HubRuntimeConfig
import com.landario.hub.data.cache.CatalogCache
import com.landario.hub.data.model.CatalogSnapshot
import com.landario.hub.data.security.SignatureVerifier

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CatalogRepository(
    private val context: Context,
    private val api: CatalogApi,
    private val cache: CatalogCache
) {

    /**
     * Volatile so that a reset to null is seen by the next ensureVerifier call on any thread.
     */
    @Volatile
    private var verifier: SignatureVerifier? = null

    private val _state = MutableStateFlow<CatalogLoadState>(CatalogLoadState.Idle)
    val state: StateFlow<CatalogLoadState> = _state.asStateFlow()

    /**
     * A failed key fetch or an unparsable PEM returns a failure and leaves the field null, so the
     * next call tries again.
     */
    suspend fun ensureVerifier(): Result<SignatureVerifier> {
        verifier?.let { return Result.success(it) }
        // Try cache first, otherwise fetch from API
        val pem = cache.savedPublicKey() ?: run {
            val keyResult = api.getPublicKey()
            if (keyResult.isFailure) {
                return Result.failure(keyResult.exceptionOrNull() ?: RuntimeException("Failed to fetch public key"))
            }
            val fetched = keyResult.getOrThrow()
            // Persisting the fetched key lets later builds skip the network until the cache is
            // cleared.
            cache.savePublicKey(fetched)
            fetched
        }
        val pub = SignatureVerifier.parsePem(pem)
            ?: return Result.failure(IllegalStateException("Cannot parse public key PEM"))
        val v = SignatureVerifier(pub)
        verifier = v
        return Result.success(v)
    }

    suspend fun loadCatalog(force: Boolean = false): CatalogLoadState {
        // Observers see Loading before any network or cache work starts.
        _state.value = CatalogLoadState.Loading
        val verifierResult = ensureVerifier()
        // With no verifier, the cached snapshot is returned as stored, or demo data if nothing is
        // cached, and either result carries a reason.
        val verifier = verifierResult.getOrElse { err ->
            Log.w("CatalogRepository", "verifier bootstrap failed: ${err.message}")
            val cachedSnap = cache.loadLatest()
            if (cachedSnap != null) {
                return CatalogLoadState.Ready(
                    cachedSnap,
                    true,
                    "Không tải được public key từ server: ${err.message}"
                ).also { _state.value = it }
            }
            return CatalogLoadState.Ready(
                cache.loadLatestOrDemo(),
                true,
                "Dùng dữ liệu demo (server không khả dụng)"
            ).also { _state.value = it }
        }

        // Check revision first
        val cachedSnap = if (force) null else cache.loadLatest()
        // Null when force is set or nothing is cached, which sends the flow past the freshness
        // check to a full download.
        val cachedVersion = cachedSnap?.version
        val revResult = api.getRevision()
        val revision = revResult.getOrElse {
            Log.w("CatalogRepository", "revision fetch failed: ${it.message}")
            // With force set, cachedSnap is null, so failures here go straight to
            // loadLatestOrDemo.
            if (cachedSnap != null) {
                return CatalogLoadState.Ready(cachedSnap, true, mapErrorMessage(it)).also { _state.value = it }
            }
            return CatalogLoadState.Ready(
                cache.loadLatestOrDemo(),
                true,
                "Dùng dữ liệu demo (server không khả dụng)"
            ).also { _state.value = it }
        }

        // Example: cached version 7 with server revision 7 and a non-stale cache is re-verified
        // and reused, while revision 8 triggers a download. cachedSnap is non-null here because
        // cachedVersion was read from it.
        if (!force && cachedVersion != null && cachedVersion == revision.version && !cache.isStale()) {
            // Cache is fresh enough
            return verifyAndAdopt(cachedSnap!!, verifier)
        }

        val snapResult = api.getSnapshot()
        val snap = snapResult.getOrElse {
            // Fallback to cache
            if (cachedSnap != null) {
                return CatalogLoadState.Ready(cachedSnap, true, mapErrorMessage(it)).also { _state.value = it }
            }
            return CatalogLoadState.Ready(
                cache.loadLatestOrDemo(),
                true,
                "Dùng dữ liệu demo (server không khả dụng)"
            ).also { _state.value = it }
        }

        if (!verifier.verify(snap.canonicalPayload, snap.signature)) {
            Log.e("CatalogRepository", "Signature verification failed for snapshot v${snap.version}")
            cache.clear()
            // The key it was checked with is dropped with the cache, so a retry fetches it anew.
            this.verifier = null
            return CatalogLoadState.Failed(CatalogApiError.SIGNATURE_INVALID, "Dữ liệu không xác thực (signature không hợp lệ)").also { _state.value = it }
        }
        // The snapshot is saved only after its signature passes, so this path stores only verified
        // snapshots.
        cache.saveSnapshot(snap)
        val state = CatalogLoadState.Ready(snap, false)
        _state.value = state
        return state
    }

    suspend fun refresh(): CatalogLoadState {
        return loadCatalog(force = true)
    }

    fun clearCache() {
        cache.clear()
        _state.value = CatalogLoadState.Idle
    }

    /**
     * Re-checks a cached snapshot with the current key; on success it yields Ready with
     * servedFromCache true and no stale reason.
     */
    private fun verifyAndAdopt(snap: CatalogSnapshot, v: SignatureVerifier): CatalogLoadState {
        if (!v.verify(snap.canonicalPayload, snap.signature)) {
            Log.w("CatalogRepository", "Cached snapshot signature invalid; clearing")
            cache.clear()
            // The key it was checked with is dropped with the cache, so a retry fetches it anew.
            verifier = null
            return CatalogLoadState.Failed(CatalogApiError.SIGNATURE_INVALID, "Dữ liệu cache không xác thực").also { _state.value = it }
        }
        val state = CatalogLoadState.Ready(snap, true)
        _state.value = state
        return state
    }

    private fun mapCatalogError(ex: Throwable): CatalogApiError {
        return if (ex is CatalogApiException) ex.error else CatalogApiError.NETWORK_UNAVAILABLE
    }

    /**
     * Both branches return the exception's message, and null input gives null, so Ready is built
     * without a stale reason.
     */
    private fun mapErrorMessage(ex: Throwable?): String? {
        return if (ex is CatalogApiException) ex.message else ex?.message
    }

    companion object {
        @Volatile
        private var instance: CatalogRepository? = null

        fun getInstance(context: Context): CatalogRepository {
            // The second check inside the lock stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: build(context).also { instance = it }
            }
        }

        /**
         * Passing null makes the next getInstance call build a fresh repository.
         */
        fun setInstance(repo: CatalogRepository?) {
            instance = repo
        }

        private fun build(context: Context): CatalogRepository {
            val api = CatalogApi(HubRuntimeConfig.resolveApiUrl(context, "api/v1"))
            val cache = CatalogCache(context)
            // The application context keeps the shared instance from holding on to a shorter-lived
            // caller context.
            return CatalogRepository(context.applicationContext, api, cache)
        }
    }
}
