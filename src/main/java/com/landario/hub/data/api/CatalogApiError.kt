/*
 * Enumerates the kinds of failure a catalog request reports through CatalogApiException.
 */
package com.landario.hub.data.api

enum class CatalogApiError {
    NETWORK_UNAVAILABLE,
    SERVER_UNREACHABLE,
    SERVER_ERROR,
    CLIENT_ERROR,
    NOT_FOUND,
    PARSE_ERROR,
    SIGNATURE_INVALID,
    EMPTY_RESPONSE,
}
