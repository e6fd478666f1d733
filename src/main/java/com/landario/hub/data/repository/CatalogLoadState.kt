/*
 * Models the catalog loading lifecycle: not started, in progress, a snapshot with its cache flag
 * and optional stale reason, or a typed error with a message.
 */
package com.landario.hub.data.repository

import com.landario.hub.data.api.CatalogApiError
import com.landario.hub.data.model.CatalogSnapshot

sealed class CatalogLoadState {
    object Idle : CatalogLoadState()
    object Loading : CatalogLoadState()
    data class Ready(val snapshot: CatalogSnapshot, val servedFromCache: Boolean, val staleReason: String? = null) : CatalogLoadState()
    data class Failed(val error: CatalogApiError, val message: String) : CatalogLoadState()
}
