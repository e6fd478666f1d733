/*
 * Builds `ReviewDetailViewModel` with the application and review id, which a no-argument factory
 * could not pass in. Any other requested class throws `IllegalArgumentException`.
 */
package com.landario.hub.ui.screens

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.landario.hub.ui.viewmodel.ReviewDetailViewModel

class ReviewDetailViewModelFactory(
    private val application: Application,
    private val reviewId: String,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast holds only because this check passed.
        if (modelClass.isAssignableFrom(ReviewDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ReviewDetailViewModel(application, reviewId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
