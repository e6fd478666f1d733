/*
 * Stores one entitlements response as a single JSON string under one preferences key: save
 * overwrites it, load parses it back and clear removes it.
 */
package com.landario.hub.data.repository

import android.content.Context
import com.google.gson.Gson
import com.landario.hub.data.api.EntitlementsResponse

/** [EntitlementCacheStore] in the app's private preferences, as JSON. */
class EntitlementCache(context: Context, private val gson: Gson = Gson()) : EntitlementCacheStore {

    /**
     * The application context is used so the store holds no shorter-lived context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun load(): EntitlementsResponse? {
        val json = prefs.getString(KEY_RESPONSE, null) ?: return null
        return try {
            // A saved string that no longer parses into the response type counts as no cache
            // rather than an error.
            gson.fromJson(json, EntitlementsResponse::class.java)
        } catch (_: Exception) {
            null
        }
    }

    override fun save(response: EntitlementsResponse) {
        prefs.edit().putString(KEY_RESPONSE, gson.toJson(response)).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY_RESPONSE).apply()
    }

    private companion object {
        const val PREFS_NAME = "entitlement_cache"
        const val KEY_RESPONSE = "entitlements"
    }
}
