package com.landario.hub.data.repository

/**
 * Sealed class for content access operation results.
 */
sealed class ContentAccessResult<T> {
    /**
     * Successful operation with data.
     */
    data class Success<T>(val data: T, val fromCache: Boolean) : ContentAccessResult<T>()

    /**
     * Operation failed with a specific reason.
     */
    data class Failure<T>(val failure: ContentAccessFailure) : ContentAccessResult<T>()
}
