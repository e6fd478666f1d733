/*
 * Turns entitlement error code strings into enum values.
 */
package com.landario.hub.data.api

/** Entitlement API error codes. */
enum class EntitlementErrorCode {
    NO_AUTH,
    VIP_REQUIRED,
    MODULE_REQUIRED,
    REVOKED,
    EXPIRED,
    NOT_FOUND,
    ROLE_REQUIRED,
    VALIDATION_ERROR,
    NETWORK_UNAVAILABLE,
    UNKNOWN;

    companion object {
        /**
         * Matches names exactly and case-sensitively; a null or unrecognized code yields UNKNOWN.
         */
        fun fromString(code: String?): EntitlementErrorCode =
            entries.find { it.name == code } ?: UNKNOWN
    }
}
