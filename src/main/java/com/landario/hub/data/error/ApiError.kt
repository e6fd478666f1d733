package com.landario.hub.data.error

/**
 * Code holds a recognised server code; Fallback holds text to show as is.
 */
sealed class ApiError {
    data class Code(val code: ErrorCode) : ApiError()
    data class Fallback(val message: String) : ApiError()
}
