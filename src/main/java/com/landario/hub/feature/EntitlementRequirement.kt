package com.landario.hub.feature

/**
 * Entitlement requirements cho marketplace gating.
 */
sealed class EntitlementRequirement {
    /** App free. */
    object Free : EntitlementRequirement()

    /** App yêu cầu Vip entitlement. */
    object Vip : EntitlementRequirement()

    /**
     * App yêu cầu sở hữu module.
     *
     * @property moduleId Module identifier để check entitlement.
     */
    data class ModuleOwnership(val moduleId: String) : EntitlementRequirement()
}
