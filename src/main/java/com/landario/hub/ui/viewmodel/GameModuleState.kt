/*
 * Sealed set of states for one game's module screen: loading, loaded with optional release
 * features, not found, or an error.
 */
package com.landario.hub.ui.viewmodel

import androidx.annotation.StringRes

import com.landario.hub.data.api.GameModulesResponse
import com.landario.hub.data.api.ReleaseFeaturesResponse

sealed class GameModuleState {
    object Loading : GameModuleState()
    data class Loaded(
        val modules: GameModulesResponse,
        val features: ReleaseFeaturesResponse?,
    ) : GameModuleState()

    object NotFound : GameModuleState()
    /**
     * errorRes names a string resource, and arg is an optional value that defaults to null.
     */
    data class Error(@StringRes val errorRes: Int, val arg: String? = null) : GameModuleState()
}
