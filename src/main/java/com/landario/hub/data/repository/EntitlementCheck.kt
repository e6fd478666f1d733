package com.landario.hub.data.repository

/** Outcome of an entitlement check for a download or a use. */
sealed class EntitlementCheck {
    /** Allowed; [source] says whether the server or the cache decided ("SERVER" / "CACHE"). */
    data class Allow(val source: String) : EntitlementCheck()

    /** Denied for [reason]; [requiredTier] names the tier that would allow it, if any. */
    data class Deny(val reason: String, val requiredTier: String?) : EntitlementCheck()

    /** No answer: the server is unreachable and the cache cannot allow it. */
    object Offline : EntitlementCheck()
}
