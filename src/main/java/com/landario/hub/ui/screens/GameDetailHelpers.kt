/*
 * Helpers for the game detail screen: they derive a module id from a game, draw an ownership chip
 * and decide whether a feature gate is unlocked. Each function works only from its arguments, plus
 * theme colors and string resources in the chip. It keeps no state, and nothing sets the order of
 * calls. `ModuleStatusChip` and `gateResultFor` both take the same `OwnedState`, so the chip's
 * label and the gate's lock result come from one value.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.landario.hub.R
import com.landario.hub.feature.EntitlementRequirement
import com.landario.hub.feature.FeatureGate
import com.landario.hub.feature.FeatureGateResult
import com.landario.hub.feature.Reason
import com.landario.hub.model.GameItem
import com.landario.hub.model.ModuleStatus
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.viewmodel.GameDetailViewModel

/** Derives the module id from the game's module status; null when the game is missing or has no module. */
fun deriveModuleIdForGame(gameId: String, game: GameItem?): String? {
    // The id is built from `gameId` alone; `game` only decides whether an id exists. For example,
    // "abc" with any status other than `NO_MODULE` gives "module_abc", while a null game or
    // `NO_MODULE` gives null.
    return if (game != null && game.moduleStatus != ModuleStatus.NO_MODULE) "module_$gameId" else null
}

/** Chip showing the ownership state for module/VIP. */
@Composable
fun ModuleStatusChip(ownedState: GameDetailViewModel.OwnedState) {
    // Each state becomes a label resource and a color. Because the `when` is used as a value and
    // has no else, a new `OwnedState` subtype will not compile until it gets a branch here.
    val (labelRes, color) = when (ownedState) {
        is GameDetailViewModel.OwnedState.OwnedModule -> R.string.state_owned to statusSuccess
        is GameDetailViewModel.OwnedState.OwnedFree -> R.string.state_owned_free to statusSuccess
        is GameDetailViewModel.OwnedState.OwnedVip -> R.string.state_owned_vip to accentPrimary
        is GameDetailViewModel.OwnedState.NotOwnedModuleRequired -> R.string.label_requires_module to statusWarning
        is GameDetailViewModel.OwnedState.NotOwnedVipRequired -> R.string.label_requires_vip to statusWarning
        is GameDetailViewModel.OwnedState.NotOwnedFree -> R.string.state_free to textSecondary
        is GameDetailViewModel.OwnedState.Deny -> R.string.state_deny to statusError
        is GameDetailViewModel.OwnedState.Offline -> R.string.state_offline_cache to statusWarning
        is GameDetailViewModel.OwnedState.Unknown -> R.string.state_checking to textSecondary
    }
    // Clipping comes before the background, so the tint fills the pill shape. Padding comes after
    // it, so the 10dp/4dp space lies inside the tinted area. The tint is the label color at 15%
    // alpha.
    Box(
        modifier = Modifier
            .clip(pillShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // The text uses the same color at full alpha, over its own faint tint.
        Text(
            text = stringResource(labelRes),
            color = color,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/** Maps the ownership state to a [FeatureGateResult] for the given gate. */
fun gateResultFor(
    gate: FeatureGate,
    ownedState: GameDetailViewModel.OwnedState,
): FeatureGateResult = when (gate.entitlement) {
    is EntitlementRequirement.Free -> FeatureGateResult.Unlocked
    is EntitlementRequirement.Vip -> when {
        // VIP or module ownership unlocks a VIP gate; the free tier, Offline, Unknown and Deny stay
        // locked.
        ownedState is GameDetailViewModel.OwnedState.OwnedVip -> FeatureGateResult.Unlocked
        ownedState is GameDetailViewModel.OwnedState.OwnedModule -> FeatureGateResult.Unlocked
        else -> FeatureGateResult.Locked(Reason.NEEDS_VIP)
    }
    is EntitlementRequirement.ModuleOwnership -> when {
        // Same two owned states as the VIP branch, so VIP ownership also unlocks module gates.
        ownedState is GameDetailViewModel.OwnedState.OwnedModule -> FeatureGateResult.Unlocked
        // Example: a `ModuleOwnership` gate with `OwnedFree` or `Offline` gives
        // `Locked(NEEDS_MODULE)`. A `Free` gate gives `Unlocked` for every state, including
        // `Deny`.
        ownedState is GameDetailViewModel.OwnedState.OwnedVip -> FeatureGateResult.Unlocked
        else -> FeatureGateResult.Locked(Reason.NEEDS_MODULE)
    }
}
