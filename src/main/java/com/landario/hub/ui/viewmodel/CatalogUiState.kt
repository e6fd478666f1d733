package com.landario.hub.ui.viewmodel

import com.landario.hub.data.api.CatalogApiError
import com.landario.hub.model.AppItem
import com.landario.hub.model.GameItem

/**
 * UI-facing display state for the catalog screen.
 *
 * Derived from CatalogLoadState but narrowed to what the screen needs directly.
 */
sealed class CatalogUiState {

    object Initial : CatalogUiState()
    object Loading : CatalogUiState()

    /**
     * Lists are already mapped for display; totalItems comes from snapshot metadata, not list
     * sizes, and revision is the snapshot version.
     */
    data class Ready(
        val apps:              List<AppItem>,
        val games:             List<GameItem>,
        val cachedAt:          Long,
        val servedFromCache:   Boolean,
        val staleReason:       String?,
        val totalItems:        Int,
        val revision:          Int,
    ) : CatalogUiState()

    data class Error(
        val errorMessage: String,
        val errorCode:    CatalogApiError,
    ) : CatalogUiState()
}
