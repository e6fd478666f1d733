/*
 * Hands out the EntitlementApi and SessionStorage used by the audit repository, building each
 * lazily and caching it in a volatile field. Both getters use double-checked locking on this
 * object: a lock-free read first, then a recheck inside synchronized, so concurrent first callers
 * share one instance. The test setters replace the cached value directly, and passing null makes
 * the next getter call build a fresh one.
 */
package com.landario.hub.data.repository

import android.content.Context
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.EntitlementApi
import com.landario.hub.data.local.SecureSessionStorage
import com.landario.hub.data.local.SessionStorage

object AuditApiProvider {

    @Volatile
    private var apiOverride: EntitlementApi? = null

    @Volatile
    private var storageOverride: SessionStorage? = null

    fun apiFor(context: Context): EntitlementApi {
        apiOverride?.let { return it }
        return synchronized(this) {
            val existing: EntitlementApi? = apiOverride
            if (existing != null) return@synchronized existing

            // If building the client throws any Exception, StubAuditApi is used instead.
            val created: EntitlementApi = try {
                // The app's client; falls back to the stub when it cannot be built.
                ApiClient.entitlementApi
            } catch (e: Exception) {
                stubApi(context)
            }

            // The stub is cached too, so the lookup runs at most once per override reset.
            apiOverride = created
            created
        }
    }

    fun storageFor(context: Context): SessionStorage {
        storageOverride?.let { return it }
        return synchronized(this) {
            // The application context is stored so the cached storage does not keep an Activity
            // alive.
            storageOverride ?: SecureSessionStorage(context.applicationContext).also {
                storageOverride = it
            }
        }
    }

    fun setApiForTest(api: EntitlementApi?) {
        apiOverride = api
    }

    fun setStorageForTest(storage: SessionStorage?) {
        storageOverride = storage
    }

    private fun stubApi(context: Context): EntitlementApi {
        return StubAuditApi
    }
}
