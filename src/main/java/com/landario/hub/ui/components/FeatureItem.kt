/*
 * Renders one gated feature as a Material 3 list row. FeatureItem takes a gate and its
 * already-computed result and picks an icon, badge text, badge colour and trailing action from
 * that result, then lays them out in a ListItem. Unlocked rows get their icon from the capability
 * status through capabilityIcon. Locked rows always show a lock and a button chosen by the lock
 * reason, which is wired to one of the three click callbacks. Both branches take the badge text
 * from badgeTextFor on the gate's entitlement.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.landario.hub.R
import com.landario.hub.feature.CapabilityResolver
import com.landario.hub.feature.CapabilityStatus
import com.landario.hub.feature.EntitlementRequirement
import com.landario.hub.feature.FeatureGate
import com.landario.hub.feature.FeatureGateResult
import com.landario.hub.feature.Reason
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusSuccess

@Composable
fun FeatureItem(
    gate: FeatureGate,
    result: FeatureGateResult,
    onUpgradeClick: () -> Unit = {},
    onAuthClick: () -> Unit = {},
    onModuleClick: () -> Unit = {},
    capabilityId: String? = null,
    modifier: Modifier = Modifier,
) {
    // When capabilityId is null nothing is resolved and the status falls back to SUPPORTED, so an
    // unlocked row shows the check icon. The status only matters for unlocked rows, because locked
    // rows ignore it.
    val capabilityStatus = capabilityId?.let { CapabilityResolver.resolveCapability(it) }
        ?: CapabilityStatus.SUPPORTED

    // These four vals have no initializer, so every branch of the when below must assign each of
    // them exactly once. Adding a result case therefore means setting all four values in it.
    val icon: ImageVector
    val badgeText: String
    val badgeColor: Color
    val actionComposable: @Composable () -> Unit

    when (result) {
        is FeatureGateResult.Unlocked -> {
            icon = capabilityIcon(capabilityStatus)
            badgeText = gate.entitlement.badgeTextFor()
            // Unlocked badges are coloured by entitlement type, for example green for module
            // ownership. Locked badges are always statusError, whatever the entitlement.
            badgeColor = when (gate.entitlement) {
                is EntitlementRequirement.Free -> badgeFree
                is EntitlementRequirement.Vip -> badgeVip
                is EntitlementRequirement.ModuleOwnership -> statusSuccess
            }
            // An empty lambda makes the trailing slot render nothing, so unlocked rows have no
            // button.
            actionComposable = {}
        }
        is FeatureGateResult.Locked -> {
            icon = Icons.Default.Lock
            badgeText = gate.entitlement.badgeTextFor()
            badgeColor = statusError
            // Each branch yields a lambda (the inner braces) instead of calling it. The button is
            // composed only when ListItem invokes trailingContent. Because the when is used as an
            // expression, it must cover every Reason.
            actionComposable = when (result.reason) {
                Reason.NEEDS_AUTH -> {
                    {
                        TextButton(onClick = onAuthClick) {
                            Text(stringResource(R.string.action_login))
                        }
                    }
                }
                Reason.NEEDS_VIP -> {
                    {
                        OutlinedButton(onClick = onUpgradeClick) {
                            Text(stringResource(R.string.action_upgrade_vip))
                        }
                    }
                }
                Reason.NEEDS_MODULE -> {
                    {
                        OutlinedButton(onClick = onModuleClick) {
                            Text(stringResource(R.string.label_buy_module))
                        }
                    }
                }
            }
        }
    }

    // The passed-in modifier is extended with full width and 4dp vertical padding. The icon's
    // content description and tint are chosen again directly from result, so unlocked rows use the
    // primary colour and locked rows use statusError.
    ListItem(
        headlineContent = {
            Text(
                text = if (gate.displayNameRes != 0) {
                    stringResource(gate.displayNameRes)
                } else {
                    gate.displayName
                },
                style = TextStyle(
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    fontWeight = FontWeight.Medium,
                ),
            )
        },
        overlineContent = {
            Box(
                modifier = Modifier
                    .clip(pillShape)
                    .background(badgeColor.copy(alpha = 0.15f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                // The text uses the solid badgeColor over the same colour at 0.15 alpha on the
                // pill, so a VIP badge appears as a tinted pill with strong text.
                Text(
                    text = badgeText,
                    style = TextStyle(
                        color = badgeColor,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        },
        leadingContent = {
            Icon(
                imageVector = icon,
                contentDescription = if (result is FeatureGateResult.Unlocked) 
                    stringResource(R.string.feature_gate_unlocked) else stringResource(R.string.feature_gate_locked),
                tint = if (result is FeatureGateResult.Unlocked) 
                    MaterialTheme.colorScheme.primary else statusError,
            )
        },
        trailingContent = actionComposable,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    )
}

/**
 * Maps a capability status to the icon shown for an unlocked feature.
 */
private fun capabilityIcon(status: CapabilityStatus): ImageVector {
    // This is only reached for unlocked rows. Unsupported capabilities show a build icon and
    // incompatible ones show a warning, while the feature itself stays unlocked.
    return when (status) {
        CapabilityStatus.SUPPORTED -> Icons.Default.CheckCircle
        CapabilityStatus.UNSUPPORTED -> Icons.Default.Build
        CapabilityStatus.INCOMPATIBLE -> Icons.Default.Warning
    }
}

/**
 * Badge text based on entitlement type.
 */
private fun EntitlementRequirement.badgeTextFor(): String = when (this) {
    is EntitlementRequirement.Free -> "Free"
    is EntitlementRequirement.Vip -> "VIP"
    is EntitlementRequirement.ModuleOwnership -> "Module"
}
