/*
 * VIP status shown to the UI is either loading, loaded with a VipStatusState, or error.
 */
package com.landario.hub.ui.viewmodel

import com.landario.hub.ui.components.VipStatusState

sealed class VipStatusUiState {
    object Loading : VipStatusUiState()
    data class Loaded(val state: VipStatusState) : VipStatusUiState()
    object Error : VipStatusUiState()
}
