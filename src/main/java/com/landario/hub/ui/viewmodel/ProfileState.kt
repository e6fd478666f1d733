/*
 * Represents the profile screen as loading, a loaded account response, or an error carrying a
 * ProfileFailure reason.
 */
package com.landario.hub.ui.viewmodel

import com.landario.hub.data.api.MeResponse

sealed class ProfileState {
    object Loading : ProfileState()
    data class Loaded(val account: MeResponse) : ProfileState()
    data class Error(val failure: ProfileFailure) : ProfileState()
}
