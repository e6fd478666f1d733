package com.landario.hub.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.landario.hub.auth.AuthState
import com.landario.hub.data.repository.AuditRepository
import com.landario.hub.data.repository.AuthResult
import com.landario.hub.data.repository.DiskInfo
import com.landario.hub.data.repository.EntitlementCache
import com.landario.hub.data.repository.EntitlementRepository
import com.landario.hub.data.repository.InstallRepository
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.ui.components.VipStatusState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the Tài khoản tab.
 *
 * Wraps the `AuthState.me()` / `EntitlementRepository.loadEntitlements`
 * / `AuditRepository.listGrantHistory` / `InstallRepository.computeDiskUsage`
 * calls in an AndroidViewModel that exposes reactive [StateFlow] state for:
 *
 *  1. [profile] — current user info (loaded via [loadProfile]).
 *  2. [vipStatus] — VIP state and date, derived from the entitlements response.
 *  3. [ownedModules] — list of owned modules (loaded via [loadOwnedModules]).
 *  4. [grantHistory] — grant history (loaded via [loadGrantHistory]).
 *  5. [diskInfo] — storage usage (loaded via [loadDiskInfo]).
 *  6. Mutations: [clearCache], [logout].
 */
class MyProfileViewModel(
    application: Application,
    // Optional repository overrides
    private val entitlementRepoOverride: EntitlementRepository? = null,
    private val auditRepoOverride: AuditRepository? = null,
    private val installRepoOverride: InstallRepository? = null,
) : AndroidViewModel(application) {

    /** Single-argument constructor for the default `viewModel()` factory, which passes only the Application. */
    constructor(application: Application) : this(application, null, null, null)

    // ── Repositories ──────────────────────────────────────────────────
    private val entitlementRepo = entitlementRepoOverride
        ?: EntitlementRepository.getInstance(application)
    /**
     * A supplied override takes precedence over the shared instance from getInstance.
     */
    private val auditRepo = auditRepoOverride
        ?: AuditRepository.getInstance(application)
    private val installRepo = installRepoOverride
        ?: InstallRepository.getInstance(application)

    // ── Reactive UI state ─────────────────────────────────────────────

    /** Current user profile from [AuthState.me]. */
    private val _profile = MutableStateFlow<ProfileState>(ProfileState.Loading)
    /**
     * Exposed read-only, so only this class writes the state.
     */
    val profile: StateFlow<ProfileState> = _profile.asStateFlow()

    /** VIP status derived from the entitlements. */
    private val _vipStatus = MutableStateFlow<VipStatusUiState>(VipStatusUiState.Loading)
    val vipStatus: StateFlow<VipStatusUiState> = _vipStatus.asStateFlow()

    /** Owned modules from [EntitlementRepository.loadOwnedModules]. */
    private val _ownedModules = MutableStateFlow<OwnedModulesUiState>(OwnedModulesUiState.Loading)
    val ownedModules: StateFlow<OwnedModulesUiState> = _ownedModules.asStateFlow()

    /** Grant history from [AuditRepository.listGrantHistory]. */
    private val _grantHistory = MutableStateFlow<GrantHistoryUiState>(GrantHistoryUiState.Loading)
    val grantHistory: StateFlow<GrantHistoryUiState> = _grantHistory.asStateFlow()

    /** Disk usage info from [InstallRepository.computeDiskUsage]. */
    private val _diskInfo = MutableStateFlow<DiskInfo?>(null)
    val diskInfo: StateFlow<DiskInfo?> = _diskInfo.asStateFlow()

    // ── Actions ───────────────────────────────────────────────────────

    /**
     * Load the current user's profile via [AuthState.me].
     *
     * [_profile] is [ProfileState.Loading] while the request runs.
     */
    fun loadProfile() {
        viewModelScope.launch {
            // Each call resets to Loading first. Overlapping calls race, and whichever finishes
            // last sets the final value.
            _profile.value = ProfileState.Loading
            when (val result = AuthState.me()) {
                is AuthResult.Success -> {
                    // loadVipStatus starts its own coroutine, so the profile is published without
                    // waiting for the VIP result.
                    _profile.value = ProfileState.Loaded(result.data)
                    // Also refresh VIP status whenever profile is refreshed
                    loadVipStatus()
                }
                is AuthResult.Failure -> {
                    // A profile failure leaves vipStatus at whatever it last held.
                    _profile.value = ProfileState.Error(
                        ProfileFailure.fromAuthErrorCode(result.errorCode),
                    )
                }
            }
        }
    }

    /**
     * Derive VIP status from the entitlements response.
     *
     * Called after [loadProfile] succeeds, and can also be called on its own.
     */
    fun loadVipStatus() {
        viewModelScope.launch {
            _vipStatus.value = VipStatusUiState.Loading
            // Reads the server, as Game detail does, so a recent grant shows.
            val result = entitlementRepo.loadEntitlements(force = true)
            result.onSuccess { ent ->
                val vipState = when {
                    // VIP is active with no expiry, or with one that parses and lies after the
                    // device clock.
                    ent.vip && ent.vipExpiresAt == null -> VipStatusState.VipActive(expiresAtDisplay = null)
                    ent.vip && ent.vipExpiresAt != null && isFutureIso(ent.vipExpiresAt) -> {
                        VipStatusState.VipActive(expiresAtDisplay = formatIsoDate(ent.vipExpiresAt))
                    }
                    // Reached when the expiry has passed or cannot be parsed. An unparseable value
                    // still shows as expired, with its first ten characters as the date.
                    ent.vip && ent.vipExpiresAt != null -> {
                        VipStatusState.VipExpired(expiredAtDisplay = formatIsoDate(ent.vipExpiresAt))
                    }
                    else -> VipStatusState.Free
                }
                _vipStatus.value = VipStatusUiState.Loaded(vipState)
            }.onFailure {
                _vipStatus.value = VipStatusUiState.Error
            }
        }
    }

    /**
     * Load the user's owned modules via [EntitlementRepository.loadOwnedModules].
     */
    fun loadOwnedModules() {
        viewModelScope.launch {
            _ownedModules.value = OwnedModulesUiState.Loading
            when (val result = entitlementRepo.loadOwnedModules()) {
                is ReviewResult.Success -> {
                    _ownedModules.value = OwnedModulesUiState.Loaded(result.data)
                }
                is ReviewResult.Failure -> {
                    _ownedModules.value = OwnedModulesUiState.Error(result.failure)
                }
            }
        }
    }

    /**
     * Load the user's grant history via [AuditRepository.listGrantHistory].
     */
    fun loadGrantHistory() {
        viewModelScope.launch {
            _grantHistory.value = GrantHistoryUiState.Loading
            // Only up to 20 events are requested, so older grants are not shown.
            when (val result = auditRepo.listGrantHistory(limit = 20)) {
                is ReviewResult.Success -> {
                    _grantHistory.value = GrantHistoryUiState.Loaded(result.data.events)
                }
                is ReviewResult.Failure -> {
                    _grantHistory.value = GrantHistoryUiState.Error(result.failure)
                }
            }
        }
    }

    /**
     * Load disk usage information from [InstallRepository.computeDiskUsage].
     */
    fun loadDiskInfo() {
        viewModelScope.launch {
            // Null means not computed yet. logout also resets it to null, so the UI cannot tell
            // those two cases apart.
            _diskInfo.value = installRepo.computeDiskUsage()
        }
    }

    /**
     * Clear the download cache.
     *
     * Calls [InstallRepository.clearCache], then publishes the returned [DiskInfo] to [diskInfo].
     */
    fun clearCache() {
        viewModelScope.launch {
            // No Loading state is published here; the previous usage stays visible until the
            // returned value replaces it.
            _diskInfo.value = installRepo.clearCache()
        }
    }

    /**
     * Sign out, reset the local UI state, then invoke [onComplete].
     *
     * Errors from [AuthState.logout] are ignored.
     */
    fun logout(onComplete: () -> Unit) {
        viewModelScope.launch {
            // 1. Sign out of the auth session
            try { AuthState.logout() } catch (_: Exception) {}
            // 2. Clear the entitlement cache, so the next account is not shown this one's VIP and modules
            try { EntitlementCache(getApplication<Application>()).clear() } catch (_: Exception) {}
            // 3. Clear local UI state
            _profile.value = ProfileState.Loading
            // These are the same initial values a fresh instance starts with. Nothing reloads them
            // until a load function is called again.
            _vipStatus.value = VipStatusUiState.Loading
            _ownedModules.value = OwnedModulesUiState.Loading
            _grantHistory.value = GrantHistoryUiState.Loading
            _diskInfo.value = null
            // 4. Notify the caller
            onComplete()
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────

/** Converts an ISO-8601 timestamp to a local date string (yyyy-MM-dd). */
private fun formatIsoDate(iso: String?): String {
    // Null or blank input renders as a dash rather than throwing.
    if (iso == null || iso.isBlank()) return "—"
    return try {
        // The instant is shifted into the device's time zone before taking the date, so a
        // timestamp near midnight UTC can show as the previous or next day.
        Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
    } catch (_: Exception) { if (iso.length >= 10) iso.substring(0, 10) else "—" }
}

/** Returns true if the ISO timestamp is in the future relative to [Instant.now]. */
private fun isFutureIso(iso: String?): Boolean {
    if (iso == null || iso.isBlank()) return false
    return try {
        // Compared against the device clock once, at call time. The derived VIP state is not
        // re-evaluated when the expiry later passes.
        Instant.parse(iso).isAfter(Instant.now())
    } catch (_: Exception) { false }
}
