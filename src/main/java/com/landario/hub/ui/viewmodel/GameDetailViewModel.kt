/*
 * Holds one game-detail screen's state: the review feed for the current game id and an ownership
 * verdict, each exposed as a read-only StateFlow. loadGame records the id and starts
 * refreshReviews, which clears the feed and then fetches it again. checkOwned loads entitlements
 * and a download check and folds both into one OwnedState. computeActionButtonState reads that
 * state on demand, so it returns UNKNOWN until a checkOwned run has set something else.
 */
package com.landario.hub.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.PublicFeedResponse
import com.landario.hub.data.repository.EntitlementCheck
import com.landario.hub.data.repository.EntitlementRepository
import com.landario.hub.data.repository.ReviewRepository
import com.landario.hub.data.repository.ReviewResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameDetailViewModel(
    application: Application,
    private val reviewRepoOverride: ReviewRepository? = null,
    private val entitlementRepoOverride: EntitlementRepository? = null,
) : AndroidViewModel(application) {

    /**
     * Only the Application is needed here, so the default AndroidViewModel factory, which looks up
     * a constructor taking just an Application, can build this class.
     */
    constructor(application: Application) : this(application, null, null)

    /**
     * Built on first use, so an override passed in replaces the real repository and the real one
     * is never created.
     */
    private val reviewRepo by lazy {
        reviewRepoOverride ?: ReviewRepository(
            application,
            ApiClient.reviewApi,
            SessionStorageHolder.sessionStorageFor(application)
        )
    }

    private val entitlementRepo: EntitlementRepository by lazy {
        entitlementRepoOverride ?: EntitlementRepository.getInstance(application)
    }

    /**
     * Last id requested through loadGame; refreshReviews compares against it to drop results for a
     * game no longer shown.
     */
    private val _gameId = MutableStateFlow<String?>(null)
    private val _gameReviews = MutableStateFlow<ReviewResult<PublicFeedResponse>?>(null)
    val gameReviews: StateFlow<ReviewResult<PublicFeedResponse>?> = _gameReviews.asStateFlow()

    sealed class OwnedState {
        object Unknown : OwnedState()
        object Offline : OwnedState()
        object OwnedFree : OwnedState()
        object OwnedVip : OwnedState()
        data class OwnedModule(val moduleId: String) : OwnedState()
        object NotOwnedVipRequired : OwnedState()
        object NotOwnedFree : OwnedState()
        data class NotOwnedModuleRequired(val moduleId: String) : OwnedState()
        data class Deny(val reason: String) : OwnedState()
    }

    enum class ActionButtonState {
        UNKNOWN,
        DONATE_DEMO,
        DOWNLOAD_FREE,
        DOWNLOAD_OWNED,
        UPDATE_OUTDATED,
        OPEN_LATEST,
        DENY,
    }

    private val _ownedState = MutableStateFlow<OwnedState>(OwnedState.Unknown)
    val ownedState: StateFlow<OwnedState> = _ownedState.asStateFlow()

    fun loadGame(gameId: String) {
        // The feed is null while a load runs, so a repeat call for the same id during that load
        // still starts a second fetch.
        if (_gameId.value == gameId && _gameReviews.value != null) return
        _gameId.value = gameId
        refreshReviews()
    }

    fun refreshReviews() {
        val gameId = _gameId.value ?: return
        viewModelScope.launch {
            // Clearing first lets observers show a loading state and keeps the loadGame guard from
            // skipping a retry.
            _gameReviews.value = null
            val result = reviewRepo.getPublicFeed(null, gameId, 1, 20, true)
            // A slower load for a game no longer shown leaves the current game's feed alone.
            if (_gameId.value == gameId) _gameReviews.value = result
        }
    }

    fun checkOwned(moduleId: String?) {
        viewModelScope.launch {
            val ents = entitlementRepo.loadEntitlements(true)
            // With no module id the download check is made against "free".
            val check = entitlementRepo.checkDownload(moduleId ?: "free")

            // True only for a non-null module id found in the loaded list; a failed load gives
            // null here and so counts as not owned.
            val ownedFromList = moduleId != null && ents.getOrNull()?.modules?.any {
                it.moduleId == moduleId
            } == true

            // Loaded entitlements win over the download check, in this order: matching module,
            // VIP, free. For example, module "m1" missing from the list but vip true gives
            // OwnedVip. If nothing matches, the previous state is kept.
            when {
                ownedFromList -> _ownedState.value = OwnedState.OwnedModule(moduleId!!)
                ents.getOrNull()?.vip == true -> _ownedState.value = OwnedState.OwnedVip
                ents.getOrNull()?.free == true -> _ownedState.value = OwnedState.OwnedFree
                // An Allow with no matching entitlement still maps to a not-owned state that names
                // what is required.
                check is EntitlementCheck.Allow -> {
                    _ownedState.value = if (moduleId != null) {
                        OwnedState.NotOwnedModuleRequired(moduleId)
                    } else {
                        OwnedState.NotOwnedVipRequired
                    }
                }
                check is EntitlementCheck.Deny -> {
                    // Reasons not listed here pass through unchanged inside Deny.
                    _ownedState.value = when (check.reason) {
                        "MODULE_REQUIRED" -> OwnedState.NotOwnedModuleRequired(moduleId ?: "")
                        "VIP_REQUIRED" -> OwnedState.NotOwnedVipRequired
                        "EXPIRED" -> OwnedState.Deny("EXPIRED")
                        "NO_AUTH" -> OwnedState.Deny("NO_AUTH")
                        else -> OwnedState.Deny(check.reason)
                    }
                }
                check is EntitlementCheck.Offline -> {
                    _ownedState.value = if (ents.getOrNull()?.vip == true) {
                        OwnedState.OwnedVip
                    } else if (ents.getOrNull()?.free == true) {
                        OwnedState.OwnedFree
                    } else {
                        OwnedState.Offline
                    }
                }
            }
        }
    }

    fun computeActionButtonState(
        moduleId: String?,
        installed: Boolean,
        outdated: Boolean,
    ): ActionButtonState {
        // Unknown and Offline both give UNKNOWN, so the button stays undecided without entitlement
        // data.
        return when (val state = _ownedState.value) {
            is OwnedState.Unknown -> ActionButtonState.UNKNOWN
            is OwnedState.Offline -> ActionButtonState.UNKNOWN
            is OwnedState.Deny -> ActionButtonState.DENY
            is OwnedState.NotOwnedVipRequired,
            is OwnedState.NotOwnedModuleRequired -> ActionButtonState.DONATE_DEMO
            is OwnedState.NotOwnedFree -> ActionButtonState.DOWNLOAD_FREE
            is OwnedState.OwnedFree,
            is OwnedState.OwnedVip,
            is OwnedState.OwnedModule -> {
                // Install status is checked before staleness: installed=false with outdated=true
                // gives DOWNLOAD_OWNED.
                when {
                    !installed -> ActionButtonState.DOWNLOAD_OWNED
                    outdated -> ActionButtonState.UPDATE_OUTDATED
                    else -> ActionButtonState.OPEN_LATEST
                }
            }
        }
    }
}
