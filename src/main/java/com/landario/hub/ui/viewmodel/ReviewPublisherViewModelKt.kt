@file:JvmName("ReviewPublisherViewModelKt")

package com.landario.hub.ui.viewmodel

import com.landario.hub.R
import com.landario.hub.data.repository.ReviewFailure

/**
 * Lists every ReviewFailure value without an else, so a new value fails compilation until a
 * message is mapped here.
 */
private fun reviewFailureToErrorRes(failure: ReviewFailure): Int =
    when (failure) {
        ReviewFailure.NO_AUTH -> R.string.review_failure_no_auth
        ReviewFailure.FORBIDDEN -> R.string.review_failure_forbidden
        ReviewFailure.NOT_FOUND -> R.string.review_failure_not_found
        ReviewFailure.INVALID_STATE -> R.string.review_failure_invalid_state
        ReviewFailure.RATE_LIMITED -> R.string.review_failure_rate_limited
        ReviewFailure.NETWORK_UNAVAILABLE -> R.string.review_failure_network
        ReviewFailure.UNKNOWN -> R.string.error_unknown
    }
