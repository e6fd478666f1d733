/*
 * Loads a game's modules through the repository and publishes the outcome to the UI as a
 * GameModuleState flow. Construction starts a load right away. Each load first resets the state to
 * Loading, then fetches the modules. Only if that succeeds and a release id was given does it
 * fetch the release's features. A module failure becomes NotFound or an Error that carries a
 * string resource.
 */
package com.landario.hub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.landario.hub.R
import com.landario.hub.data.api.ReleaseFeaturesResponse
import com.landario.hub.data.repository.GameModuleFailure
import com.landario.hub.data.repository.GameModuleRepository
import com.landario.hub.data.repository.GameModuleResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameModuleViewModel(
    private val gameId: String,
    private val releaseId: String? = null,
    private val repository: GameModuleRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<GameModuleState>(GameModuleState.Loading)
    val state: StateFlow<GameModuleState> = _state.asStateFlow()

    init {
        load()
    }

    fun load(forceRefresh: Boolean = false) {
        _state.value = GameModuleState.Loading
        // The coroutine runs in viewModelScope, so an unfinished fetch is cancelled when the view
        // model is cleared.
        viewModelScope.launch {
            when (val result = repository.getGameModules(gameId)) {
                is GameModuleResult.Success -> {
                    // Features are optional; a failed lookup still shows the modules.
                    var features: ReleaseFeaturesResponse? = null
                    if (releaseId != null) {
                        val featureResult = repository.getReleaseFeatures(releaseId)
                        if (featureResult is GameModuleResult.Success) {
                            features = featureResult.data
                        }
                    }
                    _state.value = GameModuleState.Loaded(result.data, features)
                }
                is GameModuleResult.Failure -> {
                    // This when covers every failure kind. Only NOT_FOUND gets its own state; the
                    // others become Error with a message resource and no arg.
                    _state.value = when (result.failure) {
                        GameModuleFailure.NOT_FOUND -> GameModuleState.NotFound
                        GameModuleFailure.NETWORK_UNAVAILABLE -> GameModuleState.Error(R.string.error_network)
                        GameModuleFailure.NO_AUTH -> GameModuleState.Error(R.string.error_session_expired)
                        GameModuleFailure.UNKNOWN -> GameModuleState.Error(R.string.error_unknown)
                    }
                }
            }
        }
    }
}
