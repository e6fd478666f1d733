/*
 * Draws list cards for apps and games and the shared square icon that both use. Each card is a
 * single clickable, semantically merged row with three parts: the icon, a text column holding the
 * name, description and badges, and a pill-shaped action button. AppCard and GameCard differ only
 * in their item type, the icon source and the accessibility prefix. Taps on the card body go to
 * onItemClick, and taps on the button go to onActionClick, so callers must supply both.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.model.AppItem
import com.landario.hub.model.GameItem
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

/**
 * Renders one AppItem. The install status picks two things: the accessibility click label, which
 * is a hard-coded literal, and the visible button text, which comes from string resources.
 */
@Composable
fun AppCard(
    app: AppItem,
    onItemClick: () -> Unit,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This `when` has no else branch, so adding a constant to InstallStatus stops this from
    // compiling until the constant is handled here. UPDATE_AVAILABLE and UNKNOWN_VERSION share one
    // label.
    val actionLabel = when (app.installStatus) {
        InstallStatus.NOT_INSTALLED -> "Cài đặt"
        InstallStatus.INSTALLED -> "Mở"
        InstallStatus.UPDATE_AVAILABLE,
        InstallStatus.UNKNOWN_VERSION -> "Cập nhật"
    }

    // Inserts the raw enum constant name, for example INSTALLED, rather than a localized word.
    // Because the semantics below merge descendants, this replaces what screen readers would
    // otherwise read from the children.
    val cardDescription = "Ứng dụng ${app.name}, trạng thái ${app.installStatus.name}"

    // Modifier order matters here. clip comes before background and clickable, so the fill and the
    // ripple follow the rounded shape. padding comes last, so the whole padded area stays
    // tappable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(surface2)
            .clickable(
                onClickLabel = actionLabel,
                onClick = onItemClick
            )
            .semantics(mergeDescendants = true) {
                contentDescription = cardDescription
            }
            .padding(Spacing.sm)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first character of the name is the fallback letter, so "Chess" shows "C". An
            // empty name gives an empty string, which leaves only the background.
            ItemIcon(
                iconResId = app.iconResId,
                fallback = app.name.take(1),
                modifier = Modifier.size(64.dp)
            )

            Spacer(Modifier.width(Spacing.sm))

            // weight(1f) gives the text column whatever width the fixed 64dp icon, the spacers and
            // the button leave over. Long names are therefore ellipsized instead of pushing the
            // button off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = app.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.height(Spacing.xxs))

                Text(
                    text = app.description.ifBlank { stringResource(R.string.label_default_app_name) },
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                Spacer(Modifier.height(Spacing.xs))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The badges are independent flags, so any combination can appear. When none
                    // are set, the row is empty but still followed by the spacer above.
                    if (app.isFree) FreeBadge()
                    if (app.isVip) VipBadge()

                    // This hides the VIP-features badge whenever the full VIP badge is shown. For
                    // example, isVip = true with hasVipFeatures = true shows only VipBadge.
                    if (app.hasVipFeatures && !app.isVip) {
                        HasVipFeaturesBadge()
                    }
                }
            }

            Spacer(Modifier.width(Spacing.xs))

            // The button has its own onClick, so a tap on it calls onActionClick and not
            // onItemClick.
            Button(
                onClick = onActionClick,
                modifier = Modifier.height(36.dp),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                contentPadding = PaddingValues(horizontal = Spacing.sm, vertical = 8.dp)
            ) {
                // INSTALLED maps to the action_play resource, and both update states map to
                // action_update.
                Text(
                    text = when (app.installStatus) {
                        InstallStatus.NOT_INSTALLED -> stringResource(R.string.action_install)
                        InstallStatus.INSTALLED -> stringResource(R.string.action_play)
                        InstallStatus.UPDATE_AVAILABLE -> stringResource(R.string.action_update)
                        InstallStatus.UNKNOWN_VERSION -> stringResource(R.string.action_update)
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * This card mirrors AppCard for a GameItem, and any layout change made in one should be matched in
 * the other. The differences are that the icon comes from coverResId and the accessibility
 * description uses a different prefix.
 */
@Composable
fun GameCard(
    game: GameItem,
    onItemClick: () -> Unit,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This mapping must cover every InstallStatus constant, just like the one in AppCard.
    val actionLabel = when (game.installStatus) {
        InstallStatus.NOT_INSTALLED -> "Cài đặt"
        InstallStatus.INSTALLED -> "Mở"
        InstallStatus.UPDATE_AVAILABLE,
        InstallStatus.UNKNOWN_VERSION -> "Cập nhật"
    }

    // As in AppCard, this embeds the enum constant name verbatim and overrides the merged child
    // text for accessibility.
    val cardDescription = "Game ${game.name}, trạng thái ${game.installStatus.name}"

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(surface2)
            .clickable(
                onClickLabel = actionLabel,
                onClick = onItemClick
            )
            .semantics(mergeDescendants = true) {
                contentDescription = cardDescription
            }
            .padding(Spacing.sm)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ItemIcon( // Use game coverResId
                iconResId = game.coverResId,
                fallback = game.name.take(1),
                modifier = Modifier.size(64.dp)
            )

            Spacer(Modifier.width(Spacing.sm))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = game.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.height(Spacing.xxs))

                // ifBlank treats both empty and whitespace-only descriptions as missing, and uses
                // the label_default_app_name resource instead. The fallback lambda is composable
                // here because it calls stringResource.
                Text(
                    text = game.description.ifBlank { stringResource(R.string.label_default_app_name) },
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                Spacer(Modifier.height(Spacing.xs))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (game.isFree) FreeBadge()
                    if (game.isVip) VipBadge()

                    // The same rule as in AppCard: the VIP-features badge appears only when the
                    // item is not itself VIP.
                    if (game.hasVipFeatures && !game.isVip) {
                        HasVipFeaturesBadge()
                    }
                }
            }

            Spacer(Modifier.width(Spacing.xs))

            Button(
                onClick = onActionClick,
                modifier = Modifier.height(36.dp),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                contentPadding = PaddingValues(horizontal = Spacing.sm, vertical = 8.dp)
            ) {
                Text(
                    text = when (game.installStatus) {
                        InstallStatus.NOT_INSTALLED -> stringResource(R.string.action_install)
                        InstallStatus.INSTALLED -> stringResource(R.string.action_play)
                        InstallStatus.UPDATE_AVAILABLE -> stringResource(R.string.action_update)
                        InstallStatus.UNKNOWN_VERSION -> stringResource(R.string.action_update)
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Shows a drawable when an id is given and otherwise a centred letter. Its size comes from the
 * caller's modifier, which is 64dp in both cards.
 */
@Composable
private fun ItemIcon(
    iconResId: Int?,
    fallback: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(MaterialTheme.shapes.medium)
            .background(surface3),
        contentAlignment = Alignment.Center
    ) {
        // Unspecified tint keeps the drawable's own colours instead of recolouring it with the
        // content colour. The null description is there because the card's merged semantics
        // already describe the item.
        if (iconResId != null) {
            Icon(
                painter = painterResource(iconResId),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = Color.Unspecified
            )
        } else {
            // Used when there is no resource id. It draws the fallback string in the primary
            // colour on the surface3 background.
            Text(
                text = fallback,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
}
