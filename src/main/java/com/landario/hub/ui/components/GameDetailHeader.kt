/*
 * Renders a game detail header as one column: a banner box with the first two characters of the
 * name, the title, an optional publisher line, a row of status badges, the description, an
 * ownership badge and a full-width action button. It holds no state of its own. Two private
 * mappers, ModuleOwnershipBadge and ActionButton, turn the view model's OwnedState and
 * ActionButtonState into labels and colors. Clicks are passed straight to onActionClick, but only
 * while the selected action visual is enabled.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.landario.hub.R
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary
import com.landario.hub.theme.textTertiary
import com.landario.hub.theme.Spacing
import com.landario.hub.ui.viewmodel.GameDetailViewModel.ActionButtonState
import com.landario.hub.ui.viewmodel.GameDetailViewModel.OwnedState

/**
 * GameDetailHeader — Banner placeholder, name, badges, module ownership badge,
 * and action button.
 */
@Composable
fun GameDetailHeader(
    gameName: String,
    publisherName: String,
    description: String,
    isFree: Boolean,
    isVip: Boolean,
    hasVipFeatures: Boolean,
    hasReview: Boolean,
    ownedState: OwnedState,
    actionState: ActionButtonState,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied only to this outer column; inner elements build their own
    // fresh Modifier chains, so caller padding or size never leaks into the banner or button.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Banner placeholder ───────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(surface3),
            contentAlignment = Alignment.Center
        ) {
            // take(2) clips safely on short input, so "Zelda" shows "Ze", a one-letter name shows
            // that letter, and an empty name leaves the banner blank.
            Text(
                text = gameName.take(2),
                style = MaterialTheme.typography.displayLarge,
                color = MaterialTheme.colorScheme.primary
            )
        }

        // The spacing between sections is fixed here, so the header keeps its layout rhythm no
        // matter which optional parts are present.
        Spacer(Modifier.height(Spacing.md))

        // ── Title ────────────────────────────────────────────────────────
        Text(
            text = gameName,
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground
        )

        // ── Publisher ────────────────────────────────────────────────────
        if (publisherName.isNotEmpty()) {
            // This spacer sits inside the check, so an empty publisher name removes both the gap
            // and the line, and the badges move up under the title.
            Spacer(Modifier.height(Spacing.xxs))
            // The publisher name is formatted into a string resource, so the prefix wording and
            // its position come from localized resources.
            Text(
                text = stringResource(R.string.label_publisher_prefix, publisherName),
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary
            )
        }

        // This gap and the one after the badge row are always added, even when no badge is shown
        // and the row is empty.
        Spacer(Modifier.height(Spacing.xs))

        // ── Status badges ────────────────────────────────────────────────
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            // Badges appear left to right in this order (free, VIP, VIP features, review), and any
            // combination may show, including none.
            if (isFree) StatusBadge(stringResource(R.string.state_free), badgeFree)
            if (isVip) StatusBadge(stringResource(R.string.state_vip), badgeVip)
            // The VIP-features badge is suppressed when isVip is true, so hasVipFeatures and isVip
            // both true yield only the single VIP badge. Its color is the VIP color at 80% alpha.
            if (hasVipFeatures && !isVip) StatusBadge(
                stringResource(R.string.badge_has_vip_features),
                badgeVip.copy(alpha = 0.8f)
            )
            // The review badge uses the theme primary color rather than one of the imported badge
            // colors.
            if (hasReview) StatusBadge(
                stringResource(R.string.badge_has_review),
                MaterialTheme.colorScheme.primary
            )
        }

        // The description is always rendered, even when empty, so this gap and the next one stay
        // in place.
        Spacer(Modifier.height(Spacing.sm))

        // ── Description ──────────────────────────────────────────────────
        Text(
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary
        )

        // Only the badge and the button below depend on permission state; everything above comes
        // from plain parameters.
        Spacer(Modifier.height(Spacing.md))

        // ── Module ownership badge ───────────────────────────────────────
        ModuleOwnershipBadge(ownedState)

        // The ownership badge always precedes the action button, so the reason for a disabled
        // button is shown just above it.
        Spacer(Modifier.height(Spacing.sm))

        // ── Action button ────────────────────────────────────────────────
        ActionButton(actionState, onActionClick)
    }
}

// ─── Module Ownership Badge ───────────────────────────────────────────────────

/**
 * Module ownership badge — maps all 9 OwnedState variants to a badge.
 */
@Composable
private fun ModuleOwnershipBadge(ownedState: OwnedState) {
    // Each ownership state maps to exactly one badge. Owned states use success or accent colors,
    // missing-requirement and offline states use warning, and the unknown state uses the tertiary
    // text color.
    when (ownedState) {
        is OwnedState.OwnedFree -> StatusBadge(stringResource(R.string.state_owned), statusSuccess)
        is OwnedState.OwnedVip -> StatusBadge(stringResource(R.string.state_vip), accentPrimary)
        is OwnedState.OwnedModule -> StatusBadge(stringResource(R.string.state_owned_module), statusSuccess)
        is OwnedState.Unknown -> StatusBadge(stringResource(R.string.state_checking_permission), textTertiary)
        is OwnedState.Offline -> StatusBadge(stringResource(R.string.state_offline_cache), statusWarning)
        is OwnedState.NotOwnedFree -> StatusBadge(stringResource(R.string.state_free), textSecondary)
        is OwnedState.NotOwnedVipRequired -> StatusBadge(stringResource(R.string.label_requires_vip), statusWarning)
        is OwnedState.NotOwnedModuleRequired -> StatusBadge(stringResource(R.string.label_requires_module), statusWarning)
        is OwnedState.Deny -> {
            // Only the reasons "NO_AUTH" and "EXPIRED" get specific texts. Any other reason value
            // falls back to the generic denial message.
            val label = when (ownedState.reason) {
                "NO_AUTH" -> R.string.permission_denial_no_auth
                "EXPIRED" -> R.string.permission_denial_expired
                else -> R.string.permission_denial_unknown
            }
            // Every denial reason shares the error color; only the label differs.
            StatusBadge(stringResource(label), statusError)
        }
    }
}

// ─── Action Button ────────────────────────────────────────────────────────────

/**
 * Pure view — maps the action state to label, colors and enabled flag.
 */
@Composable
private fun ActionButton(actionState: ActionButtonState, onClick: () -> Unit) {
    // Visual is a local holder that groups the four values the button needs, so each branch below
    // is a single line.
    data class Visual(
        val label: String,
        val containerColor: Color,
        val contentColor: Color,
        val enabled: Boolean
    )

    // Because this when produces a value, Kotlin requires it to cover every ActionButtonState
    // entry, so a new entry fails to compile until it is mapped here.
    val visual: Visual = when (actionState) {
        ActionButtonState.DOWNLOAD_FREE ->
            Visual(stringResource(R.string.action_download), accentPrimary, MaterialTheme.colorScheme.onPrimary, true)
        /**
         * A free download and an owned download look identical; they differ only in the state the
         * caller reports.
         */
        ActionButtonState.DOWNLOAD_OWNED ->
            Visual(stringResource(R.string.action_download), accentPrimary, MaterialTheme.colorScheme.onPrimary, true)
        ActionButtonState.UPDATE_OUTDATED ->
            Visual(stringResource(R.string.action_update), statusWarning, MaterialTheme.colorScheme.onPrimary, true)
        ActionButtonState.OPEN_LATEST ->
            Visual(stringResource(R.string.action_play), statusSuccess, MaterialTheme.colorScheme.onPrimary, true)
        /**
         * This label is a literal and is not read from string resources like the others.
         */
        ActionButtonState.DONATE_DEMO ->
            Visual("Donate (Demo)", statusSuccess, MaterialTheme.colorScheme.onPrimary, true)
        /**
         * DENY and UNKNOWN are the only disabled states, so onClick cannot fire for them.
         */
        ActionButtonState.DENY ->
            Visual("—", MaterialTheme.colorScheme.surface, textSecondary, false)
        ActionButtonState.UNKNOWN ->
            Visual(stringResource(R.string.state_checking), MaterialTheme.colorScheme.surface, textSecondary, false)
    }

    // The disabled colors match the DENY and UNKNOWN visuals, so a disabled button looks the same
    // whether the Material disabled path or the explicit colors apply.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = visual.enabled,
        shape = pillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = visual.containerColor,
            contentColor = visual.contentColor,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
            disabledContentColor = textSecondary
        )
    ) {
        // The label is the only content, so the enabled and disabled looks come entirely from the
        // button colors set above.
        Text(
            text = visual.label,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
