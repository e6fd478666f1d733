package com.landario.hub.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel factory for [ReviewPublisherViewModel].
 *
 * Receives [application] so the ViewModel can build its
 * dependencies lazily.
 *
 * Usage:
 * ```kotlin
 * val vm: ReviewPublisherViewModel = viewModel(
 *     factory = ReviewPublisherViewModelFactory(application, reviewId)
 * )
 * ```
 */
class ReviewPublisherViewModelFactory(
    private val application: Application,
    private val reviewId: String,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also matches when a supertype such as ViewModel is requested.
        if (modelClass.isAssignableFrom(ReviewPublisherViewModel::class.java)) {
            // No override is passed, so the view model builds its default repository on first use.
            return ReviewPublisherViewModel(
                application = application,
                reviewId = reviewId,
            ) as T
        }
        // Any other class is rejected rather than built from this factory.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
