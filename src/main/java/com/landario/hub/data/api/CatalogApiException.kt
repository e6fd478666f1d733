/*
 * An unchecked exception that tags a catalog failure with its kind and, when known, the HTTP
 * status.
 */
package com.landario.hub.data.api

class CatalogApiException(
    val error: CatalogApiError,
    message: String,
    cause: Throwable? = null,
    val httpStatus: Int? = null,
) : RuntimeException(message, cause)
