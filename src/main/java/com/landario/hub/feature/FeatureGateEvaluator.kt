package com.landario.hub.feature

import com.landario.hub.auth.AuthState
import com.landario.hub.data.repository.EntitlementRepository
import java.time.Instant

/**
 * Engine đánh giá [FeatureGate] dựa trên auth state + entitlements từ server.
 *
 * Thứ tự evaluate: auth check trước → entitlement check.
 *
 * **Offline behavior:** Khi offline / entitlements load fail → treat as Locked
 * (strict mode — deny by default).
 *
 * @param entitlementRepo Repository load entitlements từ backend
 * @param authStateProvider Provider trả về auth state
 */
class FeatureGateEvaluator(
    private val entitlementRepo: EntitlementRepository,
    private val authStateProvider: AuthStateProvider
) {

    /**
     * Convenience constructor từ AuthState singleton.
     */
    constructor(entitlementRepo: EntitlementRepository, authState: AuthState) : this(
        entitlementRepo = entitlementRepo,
        authStateProvider = AuthStateProvider.FromSingleton(authState)
    )

    /**
     * Đánh giá gate — suspend vì có thể phải gọi server để load entitlements.
     */
    suspend fun evaluate(gate: FeatureGate): FeatureGateResult {
        // Step 1: Auth check
        if (gate.requiresAuth && !authStateProvider.isAuthenticated) {
            // Auth is checked first, so a signed-out user on a VIP or module gate gets NEEDS_AUTH,
            // and even a Free gate stays locked while requiresAuth is true.
            return FeatureGateResult.Locked(Reason.NEEDS_AUTH)
        }

        // Step 2: Entitlement check
        return when (val req = gate.entitlement) {
            is EntitlementRequirement.Free -> FeatureGateResult.Unlocked
            is EntitlementRequirement.Vip -> evaluateVip()
            is EntitlementRequirement.ModuleOwnership -> evaluateModuleOwnership(req.moduleId)
        }
    }

    private suspend fun evaluateVip(): FeatureGateResult {
        return try {
            val result = entitlementRepo.loadEntitlements()
            // A failed Result becomes null here, so it locks the same way a thrown exception does.
            val entitlements = result.getOrNull()
            if (entitlements?.vip == true) {
                // Check nếu VIP còn hạn (nếu có vipExpiresAt)
                val expiresAt = entitlements.vipExpiresAt
                // No expiry means VIP never lapses; an expiry that cannot be parsed counts as
                // expired through isFuture.
                if (expiresAt == null || isFuture(expiresAt)) {
                    FeatureGateResult.Unlocked
                } else {
                    FeatureGateResult.Locked(Reason.NEEDS_VIP)
                }
            } else {
                FeatureGateResult.Locked(Reason.NEEDS_VIP)
            }
        } catch (_: Exception) {
            // Strict mode: offline/fail → Locked
            FeatureGateResult.Locked(Reason.NEEDS_VIP)
        }
    }

    private suspend fun evaluateModuleOwnership(moduleId: String): FeatureGateResult {
        return try {
            val result = entitlementRepo.loadEntitlements()
            val entitlements = result.getOrNull()
            // The moduleId must match exactly, case included; a null or empty module list locks.
            if (entitlements?.modules?.any { it.moduleId == moduleId } == true) {
                FeatureGateResult.Unlocked
            } else {
                FeatureGateResult.Locked(Reason.NEEDS_MODULE)
            }
        } catch (_: Exception) {
            // Strict mode: offline/fail → Locked
            FeatureGateResult.Locked(Reason.NEEDS_MODULE)
        }
    }

    /**
     * Kiểm tra ISO 8601 timestamp có ở tương lai (chưa hết hạn) không.
     * Strict: parse fail → false (coi như đã hết hạn).
     */
    private fun isFuture(isoTimestamp: String): Boolean {
        return try {
            val instant = Instant.parse(isoTimestamp)
            // An expiry equal to now already counts as expired, since isAfter is strict.
            instant.isAfter(Instant.now())
        } catch (_: Exception) {
            false // Strict: parse fail → treat as expired
        }
    }
}
