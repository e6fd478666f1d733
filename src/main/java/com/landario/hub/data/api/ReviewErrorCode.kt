/*
 * Names the error kinds a review operation can report and maps raw code strings onto them.
 */
package com.landario.hub.data.api

enum class ReviewErrorCode {
    NO_AUTH,
    FORBIDDEN_NOT_OWNER,
    FORBIDDEN_NOT_REVIEWER,
    FORBIDDEN_AUTHOR_CANNOT_PUBLISH,
    INVALID_STATE_TRANSITION,
    VALIDATION_ERROR,
    NOT_FOUND,
    RATE_LIMITED,
    NETWORK_UNAVAILABLE,
    UNKNOWN;

    companion object {
        fun fromString(code: String?): ReviewErrorCode {
            return when (code) {
                null -> UNKNOWN
                else -> entries.find { it.name == code } ?: UNKNOWN
            }
        }
    }
}
