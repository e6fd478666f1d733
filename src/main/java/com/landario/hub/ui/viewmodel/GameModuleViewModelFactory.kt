/*
 * Builds GameModuleViewModel for ViewModelProvider, passing the game and release ids and the
 * repository instance obtained from the application context rather than the given context.
 */
package com.landario.hub.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.landario.hub.data.repository.GameModuleRepository

@Suppress("UNCHECKED_CAST")
class GameModuleViewModelFactory(
    private val gameId: String,
    private val releaseId: String?,
    private val context: Context,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return GameModuleViewModel(
            gameId,
            releaseId,
            GameModuleRepository.getInstance(context.applicationContext),
        ) as T
    }
}
