/*
 * Loads the public detail of one review and exposes it as a ReviewDetailState flow. Construction
 * starts a load right away, and the repository result becomes Loading, NotFound, Error or Loaded.
 * Only reviews whose state string maps to PUBLISHED reach Loaded. The repository is built lazily
 * from the application unless an override is passed. A separate bookmarked flag is flipped
 * locally, and currentBody and currentDetail read the latest Loaded state synchronously.
 */
package com.landario.hub.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.landario.hub.R
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.ReviewDetailResponse
import com.landario.hub.data.repository.ReviewFailure
import com.landario.hub.data.repository.ReviewRepository
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.model.ReviewBody
import com.landario.hub.model.ReviewBodyMapper
import com.landario.hub.model.ReviewStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReviewDetailViewModel(
    application: Application,
    private val reviewId: String,
    private val reviewRepoOverride: ReviewRepository? = null,
) : AndroidViewModel(application) {

    /**
     * Built on first access, which happens inside the coroutine launched by the first loadDetail
     * call; a non-null reviewRepoOverride is used as is, and no default repository is then
     * constructed here.
     */
    private val reviewRepo: ReviewRepository by lazy {
        reviewRepoOverride ?: ReviewRepository(
            context = application,
            api = ApiClient.reviewApi,
            storage = SessionStorageHolder.sessionStorageFor(application),
        )
    }

    private val _state = MutableStateFlow<ReviewDetailState>(ReviewDetailState.Loading)
    val state: StateFlow<ReviewDetailState> = _state.asStateFlow()

    /**
     * _state is declared above this block because loadDetail writes it; a property declared below
     * init could still be uninitialized when init runs.
     */
    init {
        loadDetail()
    }

    /** Local bookmark toggle. */
    private val _bookmarked = MutableStateFlow(false)
    val bookmarked: StateFlow<Boolean> = _bookmarked.asStateFlow()

    fun loadDetail(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // Every call, including a forceRefresh reload, first resets to Loading, so currentBody
            // and currentDetail return null until the new result arrives.
            _state.value = ReviewDetailState.Loading
            when (val result = reviewRepo.getPublicDetail(reviewId, forceRefresh)) {
                is ReviewResult.Success -> {
                    val detail = result.data
                    val status = mapStatus(detail.state)
                    // Anything other than PUBLISHED is reported as NotFound rather than shown:
                    // "published" gives PUBLISHED and Loaded, while an unrecognized string falls
                    // back to DRAFT and gives NotFound.
                    if (status != ReviewStatus.PUBLISHED) {
                        _state.value = ReviewDetailState.NotFound
                    } else {
                        val body = ReviewBody(ReviewBodyMapper.fromApiBlocks(detail.body.blocks))
                        _state.value = ReviewDetailState.Loaded(detail, body)
                    }
                }
                is ReviewResult.Failure -> {
                    // NOT_FOUND becomes the NotFound state and NETWORK_UNAVAILABLE uses the
                    // generic error_network text; every other failure gets its specific resource
                    // from reviewFailureToErrorRes.
                    _state.value = when (result.failure) {
                        ReviewFailure.NOT_FOUND ->
                            ReviewDetailState.NotFound
                        ReviewFailure.NETWORK_UNAVAILABLE ->
                            ReviewDetailState.Error(R.string.error_network)
                        else ->
                            ReviewDetailState.Error(reviewFailureToErrorRes(result.failure))
                    }
                }
            }
        }
    }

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

    /**
     * The flag lives only in this instance, so it starts false for every new ViewModel.
     */
    fun toggleBookmark() {
        _bookmarked.value = !_bookmarked.value
    }

    /**
     * uppercase() makes the match case-insensitive, so "Published" and "published" both give
     * PUBLISHED; a string with no matching constant yields DRAFT instead of throwing.
     */
    private fun mapStatus(apiStatus: String): ReviewStatus =
        try {
            ReviewStatus.valueOf(apiStatus.uppercase())
        } catch (_: IllegalArgumentException) {
            ReviewStatus.DRAFT
        }

    /** Convenience getters for callers that need unwrapped data. */
    fun currentBody(): ReviewBody? = (_state.value as? ReviewDetailState.Loaded)?.body

    /**
     * Returns null while the state is Loading, NotFound or Error.
     */
    fun currentDetail(): ReviewDetailResponse? =
        (_state.value as? ReviewDetailState.Loaded)?.review
}
