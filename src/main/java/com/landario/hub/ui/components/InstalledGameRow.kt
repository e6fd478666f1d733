/*
 * Draws one game as a tappable card row: a 64dp cover image or initial-letter placeholder, a
 * weighted text column with name, description and badges, and a pill action button. Everything
 * shown comes from the passed GameItem and the signingMismatch flag, so the row holds no state of
 * its own. A tap anywhere on the card calls onItemClick, while the button calls onActionClick.
 * When signingMismatch is true it overrides the install status for the button's label, colour and
 * enabled state, and it adds an extra badge.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.model.GameItem
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

/**
 * signingMismatch defaults to false, so callers that never check signatures get the plain
 * status-driven row.
 */
@Composable
fun InstalledGameRow(
    game: GameItem,
    onItemClick: () -> Unit,
    onActionClick: () -> Unit,
    signingMismatch: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here: clip comes before background and clickable, so the fill and the
    // ripple follow the rounded shape, and clickable comes before padding, so the 16dp padding is
    // part of the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(surface2)
            .clickable(onClick = onItemClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left: Icon
        if (game.coverResId != null) {
            // The placeholder branch uses the same 64dp size and medium shape, so the text column
            // starts at the same x offset whether or not a cover exists.
            Image(
                painter = painterResource(game.coverResId),
                contentDescription = game.name,
                modifier = Modifier
                    .size(64.dp)
                    .clip(MaterialTheme.shapes.medium)
            )
        } else {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(surface3),
                contentAlignment = Alignment.Center
            ) {
                // take(1) shows only the first character, and an empty name gives an empty string,
                // which leaves the tile blank instead of throwing.
                Text(
                    text = game.name.take(1),
                    color = accentPrimary,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
        }

        // This fixed gap separates the icon from the text column.
        Spacer(modifier = Modifier.width(14.dp))

        // Middle: Text
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The enclosing Column is weighted 1f, so it takes only the width left after the icon
            // and button. Together with maxLines = 1, a long name ends in an ellipsis instead of
            // pushing the button off the row.
            Text(
                text = game.name,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = game.description,
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Badges row
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // There are exactly two badge choices: a free game gets "FREE" in badgeFree, and
                // any other game gets "VIP" in accentPrimary.
                Badge(
                    text = if (game.isFree) "FREE" else "VIP",
                    color = if (game.isFree) badgeFree else accentPrimary
                )
                // Only UPDATE_AVAILABLE adds this badge. UNKNOWN_VERSION shares the Update label
                // and warning colour below, but it shows no badge.
                if (game.installStatus == InstallStatus.UPDATE_AVAILABLE) {
                    UpdateAvailableBadge()
                }
                if (signingMismatch) {
                    SigningMismatchBadge()
                }
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Right: Action button
        val buttonText = when {
            // The when branches are checked in order, so a signing mismatch wins over every
            // install status; for example, an INSTALLED game with a mismatch shows this symbol
            // instead of Play.
            signingMismatch -> "\u26A0\uFE0F"
            game.installStatus == InstallStatus.INSTALLED -> stringResource(R.string.action_play)
            game.installStatus == InstallStatus.UPDATE_AVAILABLE -> stringResource(R.string.action_update)
            game.installStatus == InstallStatus.UNKNOWN_VERSION -> stringResource(R.string.action_update)
            // Any status not listed here falls through to the Play label.
            game.installStatus == InstallStatus.NOT_INSTALLED -> stringResource(R.string.action_install)
            else -> stringResource(R.string.action_play)
        }

        // This mirrors the label choice: a mismatch is statusError, both update-type statuses are
        // statusWarning, and everything else uses accentPrimary.
        val buttonContainerColor = when {
            signingMismatch -> statusError
            game.installStatus == InstallStatus.UPDATE_AVAILABLE || game.installStatus == InstallStatus.UNKNOWN_VERSION -> statusWarning
            else -> accentPrimary
        }

        // With a mismatch the button is disabled, so disabledContainerColor applies; it is set to
        // statusError so the button stays red instead of taking the theme's default disabled look.
        Button(
            onClick = onActionClick,
            modifier = Modifier
                .height(40.dp)
                .padding(horizontal = 2.dp),
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonContainerColor,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = statusError,
                disabledContentColor = MaterialTheme.colorScheme.onPrimary
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            enabled = !signingMismatch
        ) {
            // A single line with an ellipsis keeps a long localized label inside the fixed 40dp
            // pill height.
            Text(
                text = buttonText,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
