/*
 * Contract for a single-slot store of the latest entitlements response; each save replaces any
 * earlier one.
 */
package com.landario.hub.data.repository

import com.landario.hub.data.api.EntitlementsResponse

/** Keeps the last successful entitlements response for offline fallback. */
interface EntitlementCacheStore {
    fun load(): EntitlementsResponse?
    fun save(response: EntitlementsResponse)
    /** Forgets the saved response (on logout, so the next account starts without it). */
    fun clear()
}
