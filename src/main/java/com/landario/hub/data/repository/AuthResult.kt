/*
 * Wraps an auth call's result: typed data, or an error code with optional HTTP status, body and
 * URL.
 */
package com.landario.hub.data.repository

import com.landario.hub.data.api.AuthErrorCode

sealed class AuthResult<out T> {
    data class Success<T>(val data: T) : AuthResult<T>()
    data class Failure(
        val errorCode: AuthErrorCode,
        val httpStatus: Int? = null,
        val rawBody: String? = null,
        val url: String? = null
    ) : AuthResult<Nothing>()
}
