/*
 * Maps authentication error codes onto the reasons a profile load can fail, so the profile screen
 * can show a specific error.
 */
package com.landario.hub.ui.viewmodel

import com.landario.hub.data.api.AuthErrorCode

/** Failure reason carried by [ProfileState.Error]. */
enum class ProfileFailure {
    NO_AUTH,
    NETWORK_UNAVAILABLE,
    SESSION_REVOKED,
    SESSION_EXPIRED,
    SESSION_REPLACED,
    UNKNOWN;

    companion object {
        /**
         * NO_TOKEN becomes NO_AUTH and four codes map to same-named values; any other
         * AuthErrorCode value falls through to UNKNOWN.
         */
        fun fromAuthErrorCode(code: AuthErrorCode): ProfileFailure = when (code) {
            AuthErrorCode.NO_TOKEN -> NO_AUTH
            AuthErrorCode.NETWORK_UNAVAILABLE -> NETWORK_UNAVAILABLE
            AuthErrorCode.SESSION_REVOKED -> SESSION_REVOKED
            AuthErrorCode.SESSION_EXPIRED -> SESSION_EXPIRED
            AuthErrorCode.SESSION_REPLACED -> SESSION_REPLACED
            else -> UNKNOWN
        }
    }
}
