/*
 * Maps HTTP status codes to kinds of review failure. fromHttpCode never yields
 * NETWORK_UNAVAILABLE, and codes it does not list become UNKNOWN.
 */
package com.landario.hub.data.repository

enum class ReviewFailure {
    NO_AUTH, FORBIDDEN, NOT_FOUND, INVALID_STATE, RATE_LIMITED, NETWORK_UNAVAILABLE, UNKNOWN;

    companion object {
        fun fromHttpCode(code: Int): ReviewFailure = when (code) {
            401 -> NO_AUTH
            403 -> FORBIDDEN
            404 -> NOT_FOUND
            409 -> INVALID_STATE
            429 -> RATE_LIMITED
            else -> UNKNOWN
        }
    }
}
