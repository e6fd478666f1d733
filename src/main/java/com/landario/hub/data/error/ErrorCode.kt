/*
 * Maps error code strings to enum entries, each carrying a string resource id for its user-facing
 * message. fromString matches exact, case-sensitive names and falls back to UNKNOWN.
 */
package com.landario.hub.data.error

import com.landario.hub.R

enum class ErrorCode(val messageRes: Int) {
    // ── App-level ──
    NETWORK(R.string.error_network),
    TIMEOUT(R.string.error_timeout),
    NETWORK_UNAVAILABLE(R.string.error_network_unavailable),
    SERVER(R.string.error_server),
    UNKNOWN(R.string.error_unknown),
    UNAUTHORIZED(R.string.error_unauthorized),
    FORBIDDEN(R.string.error_forbidden),
    NOT_FOUND(R.string.error_not_found),
    NO_TOKEN(R.string.error_no_token),
    INVALID_TOKEN(R.string.error_invalid_token),

    // ── Auth / Account ──
    INVALID_CREDENTIALS(R.string.error_invalid_credentials),
    EMAIL_INVALID(R.string.error_email_invalid),
    EMAIL_EXISTS(R.string.error_email_exists),
    EMAIL_NOT_REGISTERED(R.string.error_email_not_registered),
    PASSWORD_TOO_SHORT(R.string.error_password_too_short),
    PASSWORD_MISMATCH(R.string.error_password_mismatch),

    // ── OTP ──
    OTP_INVALID(R.string.error_otp_invalid),
    OTP_EXPIRED(R.string.error_otp_expired),
    OTP_USED(R.string.error_otp_used),
    OTP_TOO_MANY_ATTEMPTS(R.string.error_otp_too_many_attempts),
    OTP_INVALID_PURPOSE(R.string.error_otp_invalid_purpose),
    /**
     * RATE_LIMIT and RATE_LIMITED are separate entries with separate resources. Because matching
     * is by exact name, each spelling resolves only to its own entry.
     */
    RATE_LIMIT(R.string.error_rate_limit),
    RATE_LIMITED(R.string.error_rate_limited),

    // ── Session ──
    SESSION_REVOKED(R.string.error_session_revoked),
    SESSION_EXPIRED(R.string.error_session_expired),
    SESSION_REPLACED(R.string.error_session_replaced),

    // ── Verification ──
    NOT_VERIFIED(R.string.error_email_not_verified),

    // ── Capability / Compatibility ──
    UNSUPPORTED_CAPABILITY(R.string.error_unsupported_capability),
    /**
     * The entry name and its resource name differ: INCOMPATIBLE_VERSION shows the
     * incompatible-device message.
     */
    INCOMPATIBLE_VERSION(R.string.error_incompatible_device),
    ;

    companion object {
        /**
         * Null or blank input gives UNKNOWN. Input is not trimmed or case-folded, so "OTP_EXPIRED"
         * matches but "otp_expired" and " NETWORK" give UNKNOWN. A literal "UNKNOWN" also gives
         * UNKNOWN, which toApiError handles the same way as an unrecognised code.
         */
        fun fromString(code: String?): ErrorCode =
            if (code == null || code.isBlank()) UNKNOWN
            else entries.find { it.name == code } ?: UNKNOWN
    }
}
