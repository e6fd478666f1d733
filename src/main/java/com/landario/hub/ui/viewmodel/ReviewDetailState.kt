/*
 * Represents the review detail screen as loading, a loaded review with its body, an error, or not
 * found.
 */
package com.landario.hub.ui.viewmodel

import androidx.annotation.StringRes
import com.landario.hub.data.api.ReviewDetailResponse
import com.landario.hub.model.ReviewBody

// Review Detail State
sealed class ReviewDetailState {
    object Loading  : ReviewDetailState()
    data class Loaded(val review: ReviewDetailResponse, val body: ReviewBody) : ReviewDetailState()
    /**
     * The error text is a string resource ID, with an optional argument that defaults to null.
     */
    data class Error(@StringRes val errorRes: Int, val arg: String? = null) : ReviewDetailState()
    object NotFound : ReviewDetailState()
}
