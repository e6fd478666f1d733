/*
 * Models the owned-modules screen as one of three states: loading, a loaded list of module
 * entitlements, or a review failure.
 */
package com.landario.hub.ui.viewmodel

import com.landario.hub.data.api.ModuleEntitlementDto
import com.landario.hub.data.repository.ReviewFailure

sealed class OwnedModulesUiState {
    object Loading : OwnedModulesUiState()
    data class Loaded(val modules: List<ModuleEntitlementDto>) : OwnedModulesUiState()
    data class Error(val failure: ReviewFailure) : OwnedModulesUiState()
}
