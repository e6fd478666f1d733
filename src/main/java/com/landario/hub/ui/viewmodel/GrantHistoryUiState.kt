/*
 * UI states for a grant history list: loading, loaded events, or an error holding a review
 * failure.
 */
package com.landario.hub.ui.viewmodel

import com.landario.hub.data.api.GrantEventDto
import com.landario.hub.data.repository.ReviewFailure

sealed class GrantHistoryUiState {
    object Loading : GrantHistoryUiState()
    data class Loaded(val events: List<GrantEventDto>) : GrantHistoryUiState()
    data class Error(val failure: ReviewFailure) : GrantHistoryUiState()
}
