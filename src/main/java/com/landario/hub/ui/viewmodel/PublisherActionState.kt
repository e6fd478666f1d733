/*
 * Tracks a publisher action with one in-progress state each for submit, publish and return, a
 * success carrying the resulting review status, or an error.
 */
package com.landario.hub.ui.viewmodel

import androidx.annotation.StringRes
import com.landario.hub.model.ReviewStatus

// Publisher Actions: submit / publish / return
sealed class PublisherActionState {
    object Idle        : PublisherActionState()
    object Submitting  : PublisherActionState()
    object Publishing  : PublisherActionState()
    object Returning   : PublisherActionState()
    data class Success(val newStatus: ReviewStatus) : PublisherActionState()
    /**
     * The message is a string resource ID, and detail is optional extra text that defaults to
     * null.
     */
    data class Error(
        @StringRes val messageRes: Int,
        val detail: String? = null,
    ) : PublisherActionState()
}
