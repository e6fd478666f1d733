/*
 * Loads the catalog through a shared repository and turns each result into a CatalogUiState that
 * the screen collects from state. A load first publishes Loading, waits for the repository, then
 * maps Ready through buildUiState, Failed to Error, and Idle or Loading back to Loading.
 * buildUiState joins each app with its capability and compatibility assessments by item id, then
 * appends tombstoned apps and maps games without any checks. The search query lives in Compose
 * state, separate from the flow. Construction starts a non-forced load at once.
 */
package com.landario.hub.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.landario.hub.data.api.CoreCapabilities
import com.landario.hub.data.model.CatalogSnapshot
import com.landario.hub.data.model.ItemCapabilityState
import com.landario.hub.data.model.ItemCompatibilityState
import com.landario.hub.data.repository.CatalogLoadState
import com.landario.hub.data.repository.CatalogRepository
import com.landario.hub.model.AppItem
import com.landario.hub.model.GameItem
import com.landario.hub.model.ItemCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * CatalogViewModel — thin orchestration layer.
 *
 * Uses CatalogRepository.getInstance(application) for shared singleton access.
 * Loading and caching are delegated to the repository.
 */
class CatalogViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Shared instance, so snapshotNow reads the same repository state that load and clearCache act
     * on.
     */
    private val repo = CatalogRepository.getInstance(application)

    private val _state = MutableStateFlow<CatalogUiState>(CatalogUiState.Initial)
    val state: StateFlow<CatalogUiState> = _state.asStateFlow()

    // Compose state, so a screen that reads searchQuery recomposes when SearchBar writes it.
    private val _searchQuery = mutableStateOf("")

    var searchQuery: String
        get() = _searchQuery.value
        set(q) { _searchQuery.value = q }

    init { load(force = false) }

    /**
     * Each call launches its own coroutine and earlier ones are not cancelled, so when calls
     * overlap, whichever finishes last sets the final state.
     */
    fun load(force: Boolean = false) {
        viewModelScope.launch {
            // Published before the repository call, so the screen shows Loading even if the result
            // then comes back quickly.
            _state.value = CatalogUiState.Loading
            val loadState = repo.loadCatalog(force)
            _state.value = when (loadState) {
                is CatalogLoadState.Ready        -> buildUiState(loadState)
                is CatalogLoadState.Failed       -> CatalogUiState.Error(loadState.message, loadState.error)
                is CatalogLoadState.Idle,
                CatalogLoadState.Loading         -> CatalogUiState.Loading
            }
        }
    }

    fun refresh() = load(force = true)

    fun clearCache() {
        repo.clearCache()
        // Runs only after repo.clearCache has returned, and it is not forced.
        load(force = false)
    }

    private fun buildUiState(ready: CatalogLoadState.Ready): CatalogUiState {
        val snap       = ready.snapshot
        val caps       = CoreCapabilities.known
        // associateBy keeps the last assessment when two share an itemId; an app with no entry in
        // either map ends up RESOLVED.
        val capState   = snap.capabilityState(caps).associateBy { it.itemId }
        val compState  = snap.compatibilityState(
            CoreCapabilities.deviceMinSdk(),
            CoreCapabilities.deviceAbis(),
        ).associateBy { it.itemId }

        val apps = snap.apps.map { entity ->
            val capAssessment  = capState[entity.appId]
            val compAssessment = compState[entity.appId]
            // Capability problems take precedence over version incompatibility
            val displayState = when {
                // Example: an app that is both UNSUPPORTED_CAPABILITY and INCOMPATIBLE_VERSION
                // shows UNSUPPORTED_CAPABILITY, and its compatibility state is never looked at.
                capAssessment?.state == ItemCapabilityState.UNSUPPORTED_CAPABILITY
                    -> ItemCapabilityState.UNSUPPORTED_CAPABILITY
                compAssessment?.state == ItemCompatibilityState.INCOMPATIBLE_VERSION
                    -> ItemCapabilityState.INCOMPATIBLE_VERSION
                else -> ItemCapabilityState.RESOLVED
            }
            // capabilityReason takes the capability reason whenever it is non-null, even if the
            // capability state itself is resolved, and falls back to the compatibility reason
            // otherwise.
            AppItem(
                id                 = entity.appId,
                name               = entity.name,
                description        = entity.description,
                isFree             = entity.isFree,
                isVip              = entity.isVip,
                hasVipFeatures     = entity.hasVipFeatures,
                category           = ItemCategory.APPLICATION,
                capabilityState    = displayState,
                capabilityReason   = capAssessment?.reason ?: compAssessment?.reason,
                packageName        = entity.packageName,
                version            = entity.version,
                // Play asks for a handle to the app's own content, for the app's current release.
                contentId          = snap.content.firstOrNull { it.parentId == entity.appId }?.contentId,
                releaseId          = entity.version,
            )
        }

        // Tombstoned apps stay listed as withdrawn, so the Installed screen can show them in its
        // hidden section.
        val withdrawnApps = snap.tombstones.filter { it.type == "app" }.map { t ->
            AppItem(
                id                 = t.id,
                name               = t.name,
                description        = "",
                isFree             = true,
                isVip              = false,
                category           = ItemCategory.APPLICATION,
                isHidden           = t.state == "hidden",
                isWithdrawn        = t.state != "hidden",
            )
        }

        // Games get no capability or compatibility state and an empty description.
        val games = snap.games.map { entity ->
            GameItem(
                id               = entity.gameId,
                name             = entity.title,
                description      = "",
                isFree           = entity.isFree,
                isVip            = entity.isVip,
                hasReview        = entity.hasReview,
            )
        }

        // Withdrawn and hidden apps come after the live apps. cachedAt is always 0L here, and
        // revision is taken from the snapshot's version.
        return CatalogUiState.Ready(
            apps            = apps + withdrawnApps,
            games           = games,
            cachedAt        = 0L,
            servedFromCache = ready.servedFromCache,
            staleReason     = ready.staleReason,
            totalItems      = snap.metadata.totalItems,
            revision        = snap.version,
        )
    }

    /** Current snapshot, or null when the repository is not in the Ready state. */
    fun snapshotNow(): CatalogSnapshot? {
        // Reads the repository's state rather than _state, so it can return null while the screen
        // still shows an older Ready, or return a snapshot before the UI state has caught up.
        val s = repo.state.value
        return (s as? CatalogLoadState.Ready)?.snapshot
    }
}
