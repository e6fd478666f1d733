/*
 * Raw nullable error code and message that toApiError converts.
 */
package com.landario.hub.data.error

data class ApiErrorEnvelope(
    val errorCode: String?,
    val messageFallback: String?,
)
