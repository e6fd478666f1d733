package com.landario.hub.data.error

/**
 * Code holds a recognised server code; Fallback holds text to show as is.
 */
sealed class ApiError {
    data class Code(val code: ErrorCode) : ApiError()
    data class Fallback(val message: String) : ApiError()
}

/**
 * A recognised code wins. An unrecognised, non-blank code yields messageFallback or, if that is
 * null or blank, the raw code, e.g. "FOO" with no message gives Fallback("FOO").
 */
fun ApiErrorEnvelope.toApiError(): ApiError {
    val code = ErrorCode.fromString(errorCode)
    // A literal "UNKNOWN" code maps to UNKNOWN, so it falls through to Fallback rather than
    // becoming Code(UNKNOWN).
    if (code != ErrorCode.UNKNOWN) return ApiError.Code(code)
    val raw = errorCode
    val message = messageFallback?.takeIf { it.isNotBlank() }
    if (!raw.isNullOrBlank()) return ApiError.Fallback(message ?: raw)
    return ApiError.Fallback(message ?: "Unknown error")
}
