package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.landario.hub.R
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusWarning

/**
 * Signing mismatch warning badge.
 * Displays a warning sign followed by the signing mismatch text.
 *
 * @param modifier Modifier for customization
 */
@Composable
fun SigningMismatchBadge(
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the tint is cut to the pill shape. Padding comes after
    // background, so the tint also covers the padded area around the text.
    Row(
        modifier = modifier
            .clip(pillShape)
            .background(statusError.copy(alpha = 0.15f))
            .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xxs)
    ) {
        // The warning sign is a literal, not a string resource, so it stays the same in every
        // locale. Only the label beside it is localized.
        Text(
            text = "⚠️",
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = stringResource(R.string.state_signing_mismatch),
            color = statusError,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Badge showing FREE status.
 * Pill tinted with the free badge color.
 *
 * @param modifier Modifier for customization
 */
@Composable
fun FreeBadge(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(pillShape)
            .background(badgeFree.copy(alpha = 0.15f))
            .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.state_free),
            color = badgeFree,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Badge showing VIP status.
 * Pill tinted with the VIP badge color.
 *
 * @param modifier Modifier for customization
 */
@Composable
fun VipBadge(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(pillShape)
            .background(badgeVip.copy(alpha = 0.15f))
            .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.state_vip),
            color = badgeVip,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Badge showing HAS VIP FEATURES status.
 * Lighter VIP-tinted pill with softened text.
 *
 * @param modifier Modifier for customization
 */
@Composable
fun HasVipFeaturesBadge(
    modifier: Modifier = Modifier
) {
    // Alpha 0.10 is lower than the 0.15 used by the other badges, so this pill reads as weaker
    // than VipBadge.
    Box(
        modifier = modifier
            .clip(pillShape)
            .background(badgeVip.copy(alpha = 0.10f))
            .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        contentAlignment = Alignment.Center
    ) {
        // The text is softened to 0.8 alpha of badgeVip, unlike other badges whose text uses the
        // full color.
        Text(
            text = stringResource(R.string.state_has_vip_features),
            color = badgeVip.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Status badge with custom text and color.
 *
 * @param text The badge text
 * @param color The text and background color
 * @param modifier Modifier for customization
 */
@Composable
fun StatusBadge(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Color.copy sets alpha absolutely rather than multiplying it. A color passed in at 0.5 alpha
    // still gets a 0.15 background.
    Box(
        modifier = modifier
            .clip(pillShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        contentAlignment = Alignment.Center
    ) {
        // Text is shown as given. Callers supply any localized string.
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
/**
 * Badge showing UPDATE AVAILABLE status.
 * Pill tinted with the warning color.
 */
@Composable
fun UpdateAvailableBadge(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(pillShape)
            .background(statusWarning.copy(alpha = 0.15f))
            .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.state_update_available),
            color = statusWarning,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Generic badge component.
 *
 * @param text The badge text
 * @param color The text and background color
 * @param modifier Modifier for customization
 * @param textColor Optional text color override
 * @param containerColor Optional container color override
 */
@Composable
fun Badge(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    textColor: Color = color,
    containerColor: Color = color.copy(alpha = 0.15f)
) {
    // By default containerColor derives from color (full color gives a 0.15 alpha tint), matching
    // StatusBadge. Passing containerColor breaks that link.
    Box(
        modifier = modifier
            .clip(pillShape)
            .background(containerColor)
            .padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        contentAlignment = Alignment.Center
    ) {
        // SemiBold makes this badge heavier than the other badges, which use plain labelSmall.
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}
