/*
 * Runs publisher actions (submit, return with a comment, publish) against one review and reports
 * progress through a single PublisherActionState flow. Each action first sets an in-progress state
 * synchronously. A coroutine in viewModelScope then calls the repository and replaces that state
 * with Success or Error. Success holds the ReviewStatus the review should now have, and Error
 * holds a per-action message resource plus the repository's message. reset() returns the flow to
 * Idle. A file-private function maps ReviewFailure values to string resources.
 */
package com.landario.hub.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.landario.hub.R
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.repository.ReviewFailure
import com.landario.hub.data.repository.ReviewRepository
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.model.ReviewStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for publisher actions on a review.
 *
 * Responsibilities:
 *  - submit() → ReviewRepository.submit()
 *  - returnReview(comment) → ReviewRepository.returnReview()
 *  - publish() → ReviewRepository.publish()
 *  - reset() → clear state back to Idle
 */
class ReviewPublisherViewModel(
    application: Application,
    private val reviewId: String,
    /** When null, the repository is built from the application. */
    private val reviewRepoOverride: ReviewRepository? = null,
) : AndroidViewModel(application) {

    /** Lazily resolved on first use. */
    private val reviewRepo: ReviewRepository by lazy {
        // Resolved on the first action; a non-null override is used as is, otherwise the
        // repository is built from the application, ApiClient.reviewApi and session storage.
        reviewRepoOverride ?: ReviewRepository(
            context = application,
            api = ApiClient.reviewApi,
            storage = SessionStorageHolder.sessionStorageFor(application),
        )
    }

    private val _state = MutableStateFlow<PublisherActionState>(PublisherActionState.Idle)
    val state: StateFlow<PublisherActionState> = _state.asStateFlow()

    fun submit() {
        // Set before launching so observers see Submitting at once; success reports PENDING, and
        // on failure the repository message goes into detail.
        _state.value = PublisherActionState.Submitting
        viewModelScope.launch {
            when (val r = reviewRepo.submit(reviewId)) {
                is ReviewResult.Success ->
                    _state.value = PublisherActionState.Success(ReviewStatus.PENDING)
                is ReviewResult.Failure ->
                    _state.value = PublisherActionState.Error(
                        messageRes = R.string.review_publisher_submit_failed,
                        detail = r.message,
                    )
            }
        }
    }

    fun returnReview(comment: String) {
        // A blank comment such as "  " is rejected with comment_required before any repository
        // call, so the state goes straight to Error without passing through Returning.
        if (comment.isBlank()) {
            _state.value = PublisherActionState.Error(R.string.review_publisher_comment_required)
            return
        }
        _state.value = PublisherActionState.Returning
        viewModelScope.launch {
            when (val r = reviewRepo.returnReview(reviewId, comment)) {
                is ReviewResult.Success ->
                    _state.value = PublisherActionState.Success(ReviewStatus.RETURNED)
                is ReviewResult.Failure ->
                    _state.value = PublisherActionState.Error(
                        messageRes = R.string.review_publisher_return_failed,
                        detail = r.message,
                    )
            }
        }
    }

    fun publish() {
        // Success reports PUBLISHED, the only status ReviewDetailViewModel turns into a Loaded
        // review.
        _state.value = PublisherActionState.Publishing
        viewModelScope.launch {
            when (val r = reviewRepo.publish(reviewId)) {
                is ReviewResult.Success ->
                    _state.value = PublisherActionState.Success(ReviewStatus.PUBLISHED)
                is ReviewResult.Failure ->
                    _state.value = PublisherActionState.Error(
                        messageRes = R.string.review_publisher_publish_failed,
                        detail = r.message,
                    )
            }
        }
    }

    /** Reset back to Idle. */
    fun reset() {
        // Clears any Success or Error, but it does not cancel a coroutine still running, whose
        // result will later overwrite Idle.
        _state.value = PublisherActionState.Idle
    }

    /**
     * Returns only the constructor override, so it is null when the repository comes from the
     * application; it does not trigger the lazy construction.
     */
    fun injectedRepo(): ReviewRepository? = reviewRepoOverride
}

/**
 * Maps every ReviewFailure constant to a string resource, for example RATE_LIMITED to
 * review_failure_rate_limited; as an exhaustive when over the enum, a new constant without a
 * branch fails compilation, and being private at top level it is visible only in this file.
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
