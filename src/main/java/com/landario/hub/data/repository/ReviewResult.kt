package com.landario.hub.data.repository

/**
 * Wrapper type for repository results: either data or a controlled failure reason.
 */
sealed class ReviewResult<out T> {
    data class Success<T>(val data: T, val fromCache: Boolean = false) : ReviewResult<T>()
    /**
     * Typed as Nothing so a single Failure fits any ReviewResult<T> through covariance.
     */
    data class Failure(val failure: ReviewFailure, val message: String? = null) : ReviewResult<Nothing>()
}
