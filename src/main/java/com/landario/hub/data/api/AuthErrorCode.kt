/*
 * Turns backend error strings into a fixed set of authentication error codes, with UNKNOWN as the
 * catch-all.
 */
package com.landario.hub.data.api

enum class AuthErrorCode {
    INVALID_EMAIL,
    INVALID_PASSWORD,
    EMAIL_TAKEN,
    NOT_VERIFIED,
    EMAIL_NOT_REGISTERED,
    OTP_INVALID,
    OTP_EXPIRED,
    OTP_USED,
    OTP_TOO_MANY_ATTEMPTS,
    OTP_INVALID_PURPOSE,
    RATE_LIMITED,
    NO_TOKEN,
    INVALID_TOKEN,
    /** Session was revoked. */
    SESSION_REVOKED,
    /** Session has expired. Distinct from SESSION_REVOKED. */
    SESSION_EXPIRED,
    /** Session was replaced by a newer login. */
    SESSION_REPLACED,
    INVALID_CREDENTIALS,
    /** No network available. */
    NETWORK_UNAVAILABLE,
    UNKNOWN;

    companion object {
        /**
         * Matching is by exact, case-sensitive name: "OTP_EXPIRED" yields OTP_EXPIRED, while
         * "otp_expired", an unlisted string or null all yield UNKNOWN.
         */
        fun fromString(code: String?): AuthErrorCode =
            code?.let { str ->
                entries.find { it.name == str }
            } ?: UNKNOWN
    }
}
