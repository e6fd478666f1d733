/*
 * Renders one module as a card: a title with an entitlement badge, the version and formatted size
 * with a state badge, optional incompatibility and corruption notices, one action button, and an
 * optional content-handle warning. The card first asks IncompatibilityChecker for a verdict on
 * module.compatibility. Whether that verdict carries a reason is passed to computeButtonState,
 * whose result sets the button's color, enabled flag and label, and picks which callback a click
 * invokes. StateBadge and computeButtonState read the same module flags but check them in a
 * different order, so the badge and the button can disagree; an owned, local, withdrawn module,
 * for example, shows a withdrawn badge next to an Installed button. Everything is recomputed on
 * each composition and no state is kept.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.data.api.GameModuleDto
import com.landario.hub.feature.Incompatibility
import com.landario.hub.feature.IncompatibilityChecker
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

/**
 * Component card hiển thị module.
 * Hiển thị: title | entitlement badge | version + size | state badge | download button.
 *
 * @param module           GameModuleDto cần hiển thị
 * @param onDownloadClick  Callback khi nhấn nút Download/Update (cho module owned)
 * @param onBuyClick       Callback khi nhấn nút Mua module (cho module locked)
 * @param modifier         Modifier cho layout tuỳ chỉnh
 */
@Composable
fun ModuleCard(
    module: GameModuleDto,
    onDownloadClick: () -> Unit = {},
    onBuyClick: (GameModuleDto) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Check compatibility tại composition time
    val compatibility = IncompatibilityChecker.check(module.compatibility)
    // Only the Incompatible variant yields a reason. Any other result leaves this null, and the
    // rest of the card treats a null reason as compatible.
    val incompatibilityReason = (compatibility as? Incompatibility.Incompatible)?.reason

    // Xác định button state
    val buttonState = computeButtonState(module, incompatibilityReason != null)

    // Clipping comes before background so the fill takes the rounded shape. Padding comes after
    // background so the fill also covers the padded area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(surface2)
            .padding(Spacing.md),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Row 1: Title + Entitlement badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the title only the width left over by the badge. A long title is
                // therefore cut to one line with an ellipsis instead of pushing the badge off the
                // card.
                Text(
                    text = module.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.width(Spacing.xs))

                // Entitlement badge: FREE, VIP, MODULE
                EntitlementBadge(entitlement = module.entitlement)
            }

            Spacer(Modifier.height(Spacing.xxs))

            // Row 2: Version + Size
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // For example, version "1.2" and 1572864 bytes give "v1.2 · 1.5 MB".
                Text(
                    text = "v${module.version} · ${formatSize(module.sizeBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary
                )

                // State badge nhỏ bên cạnh version
                StateBadge(module)
            }

            // Incompatibility banner (nếu có)
            if (incompatibilityReason != null) {
                Spacer(Modifier.height(Spacing.xxs))
                IncompatibilityBadge(reason = incompatibilityReason)
            }

            // Corruption warning (nếu module bị corrupt)
            if (module.state == "CORRUPTED") {
                // The state is compared to "CORRUPTED" exactly, case included. StateBadge uses the
                // same comparison, so the warning line and the corrupted badge appear together.
                Spacer(Modifier.height(Spacing.xxs))
                Text(
                    text = stringResource(R.string.module_error_corrupt),
                    style = MaterialTheme.typography.labelSmall,
                    color = statusError
                )
            }

            Spacer(Modifier.height(Spacing.sm))

            // Action button
            val buttonColor = when (buttonState) {
                ButtonState.Update -> statusWarning
                ButtonState.Download -> accentPrimary
                else -> accentPrimary // disabled handled by enabled flag
            }

            // Only BuyModule passes the module to onBuyClick. Every other enabled state calls
            // onDownloadClick with no argument, so the caller must already know which module the
            // card belongs to. Unavailable and Installed disable the button, so their clicks reach
            // neither callback.
            Button(
                onClick = {
                    when (buttonState) {
                        ButtonState.BuyModule -> onBuyClick(module)
                        else -> onDownloadClick()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                enabled = buttonState !is ButtonState.Unavailable
                        && buttonState !is ButtonState.Installed,
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = surface3,
                    disabledContentColor = textSecondary
                )
            ) {
                // The label comes from the state's own string resource, so every state needs a
                // valid labelRes.
                Text(
                    text = stringResource(buttonState.labelRes),
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // Warning về contentHandleRequired (nếu có)
            if (module.contentHandleRequired && buttonState !is ButtonState.Update) {
                // This notice is hidden only while the button reads Update. It still shows for
                // Installed, Unavailable and BuyModule.
                Spacer(Modifier.height(Spacing.xxs))
                Text(
                    text = stringResource(R.string.module_error_no_content_handle),
                    style = MaterialTheme.typography.labelSmall,
                    color = statusWarning
                )
            }
        }
    }
}

/**
 * Trạng thái button dựa trên entitlement + ownership + availability.
 */
private fun computeButtonState(module: GameModuleDto, isIncompatible: Boolean): ButtonState = when {
    // The first matching branch wins. Incompatibility comes first. An unowned module becomes
    // BuyModule only when its entitlement is exactly "MODULE_OWNERSHIP", and Unavailable
    // otherwise. Every branch after this point sees an owned module.
    isIncompatible -> ButtonState.Unavailable
    !module.isOwned && module.entitlement == "MODULE_OWNERSHIP" -> ButtonState.BuyModule
    !module.isOwned -> ButtonState.Unavailable
    // An available update outranks Download and Installed, even when the module is withdrawn or
    // not yet local.
    module.isOwned && module.updateAvailable -> ButtonState.Update
    // Download needs the module to be neither local nor withdrawn. An owned local module falls
    // through to Installed on the next line.
    module.isOwned && !module.isLocal && !module.isWithdrawn -> ButtonState.Download
    module.isOwned && module.isLocal -> ButtonState.Installed
    // The only module that can still reach this line is owned, withdrawn and not local, with no
    // update. For example, such a module gets neither Download nor Installed and ends as
    // Unavailable here.
    module.isWithdrawn -> ButtonState.Unavailable
    else -> ButtonState.Unavailable
}

// ---------------------------------------------------------------------------
// Entitlement badge
// ---------------------------------------------------------------------------

@Composable
private fun EntitlementBadge(entitlement: String) {
    // Matching here ignores case, unlike the exact "MODULE_OWNERSHIP" checks elsewhere. Any value
    // other than FREE or VIP, in any case, is labelled MODULE.
    val (label, color) = when {
        entitlement.equals("FREE", ignoreCase = true) ->
            "FREE" to badgeFree
        entitlement.equals("VIP", ignoreCase = true) ->
            "VIP" to badgeVip
        else ->
            "MODULE" to statusError.copy(alpha = 0.85f)
    }
    // The background is the badge color at alpha 0.15 behind full-strength text. Color.copy sets
    // alpha rather than multiplying it, so the MODULE color's 0.85 alpha does not make its
    // background fainter.
    Box(
        modifier = Modifier
            .clip(pillShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = color
        )
    }
}

// ---------------------------------------------------------------------------
// State badge (nhỏ — bên cạnh version)
// ---------------------------------------------------------------------------

@Composable
private fun StateBadge(module: GameModuleDto) {
    // The first match wins, so corruption outranks withdrawn, hidden, ownership and update. For
    // example, an owned module with an update shows the has-update label whether or not it is
    // local.
    val (labelRes, color) = when {
        module.state == "CORRUPTED" -> R.string.module_state_corrupted to statusError
        module.isWithdrawn -> R.string.module_state_withdrawn to textSecondary
        module.isHidden -> R.string.module_state_hidden to textSecondary
        // An unowned module with any other entitlement fails every owned branch below and ends at
        // the unavailable label.
        !module.isOwned && module.entitlement == "MODULE_OWNERSHIP" ->
            R.string.module_state_not_owned to statusWarning
        module.isOwned && module.updateAvailable -> R.string.module_state_has_update to statusWarning
        module.isOwned && module.isLocal -> R.string.state_installed to statusSuccess
        module.isOwned && !module.isLocal -> R.string.module_state_not_downloaded to statusSuccess
        module.isOwned -> R.string.module_state_owned to statusSuccess
        else -> R.string.state_unavailable to textSecondary
    }
    Box(
        modifier = Modifier
            .clip(pillShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(
            text = stringResource(labelRes),
            style = MaterialTheme.typography.labelSmall,
            color = color
        )
    }
}

// ---------------------------------------------------------------------------
// Incompatibility banner
// ---------------------------------------------------------------------------

@Composable
private fun IncompatibilityBadge(reason: String) {
    // SpaceBetween keeps the fixed incompatible label on the left and pushes the reason to the
    // right edge. The spacer keeps at least Spacing.xs between them when the reason text is long.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(statusError.copy(alpha = 0.1f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.state_incompatible),
            style = MaterialTheme.typography.labelSmall,
            color = statusError
        )
        Spacer(Modifier.width(Spacing.xs))
        Text(
            text = reason,
            style = MaterialTheme.typography.labelSmall,
            color = statusError.copy(alpha = 0.85f)
        )
    }
}

// ---------------------------------------------------------------------------
// Size formatter
// ---------------------------------------------------------------------------

private fun formatSize(bytes: Long): String = when {
    // Both thresholds step by 1024, and the text is formatted with the default locale, so the
    // decimal mark can vary. Sizes of 1048576 bytes or more get one decimal; for example, 1572864
    // bytes becomes "1.5 MB".
    bytes >= 1024L * 1024L -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    // Sizes from 1024 up to 1048575 bytes show whole kilobytes, so 3072 bytes gives "3 KB".
    // Anything smaller, including zero or a negative count, is printed as raw bytes, for example
    // "0 B".
    bytes >= 1024L -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
