/*
 * Renders one installed game as a tappable card. The card stacks a cover, the name, a description
 * and a badge row above a full-width action button. A single InstallStatus value makes three
 * separate choices: whether the update badge appears, the button colour and the button label. A
 * tap on the card goes to onItemClick, while a tap on the nested button goes to onActionClick, so
 * the caller decides what each tap does.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.model.GameItem
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.AccentPrimary
import com.landario.hub.theme.BadgeFree
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.StatusWarning
import com.landario.hub.theme.Surface2
import com.landario.hub.theme.Surface3
import com.landario.hub.theme.TextSecondary

/**
 * Tile for an installed game: cover (or initial), name, description, tier badges and an
 * action button whose label and colour follow the install status.
 */
@Composable
fun InstalledGameTile(
    game: GameItem,
    onItemClick: () -> Unit,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier order matters: clipping comes before background so the fill follows the large
    // rounded shape, and clickable comes before padding so the whole card, padding included,
    // responds to taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(Surface2)
            .clickable(onClick = onItemClick)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null coverResId falls back to a lettered placeholder of the same 80dp size and shape,
        // so cards with and without covers line up.
        if (game.coverResId != null) {
            Image(
                painter = painterResource(game.coverResId),
                contentDescription = game.name,
                modifier = Modifier
                    .size(80.dp)
                    .clip(MaterialTheme.shapes.large),
            )
        } else {
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(MaterialTheme.shapes.large)
                    .background(Surface3),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) shows only the first character of the name; an empty name gives empty
                // text rather than an error.
                Text(
                    text = game.name.take(1),
                    style = MaterialTheme.typography.headlineMedium,
                    color = AccentPrimary,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Name and description are each capped at two lines and ellipsised, which keeps card
        // heights bounded in a grid.
        Text(
            text = game.name,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = game.description,
            style = MaterialTheme.typography.bodySmall,
            color = TextSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Tier badge, plus an update badge when an update is available.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // isFree alone picks both the text and the colour, so a game is always shown as
            // exactly one of FREE or VIP.
            Badge(
                text = if (game.isFree) "FREE" else "VIP",
                color = if (game.isFree) BadgeFree else AccentPrimary,
            )
            // Only UPDATE_AVAILABLE adds the extra badge; UNKNOWN_VERSION gets the warning button
            // but no badge.
            if (game.installStatus == InstallStatus.UPDATE_AVAILABLE) {
                Spacer(Modifier.width(6.dp))
                UpdateAvailableBadge()
            }
        }
        Spacer(Modifier.height(12.dp))
        // Both update-related statuses share the warning colour; INSTALLED and NOT_INSTALLED fall
        // into else and get the accent colour.
        val buttonColor = when (game.installStatus) {
            InstallStatus.UPDATE_AVAILABLE,
            InstallStatus.UNKNOWN_VERSION,
            -> StatusWarning
            else -> AccentPrimary
        }
        Button(
            onClick = onActionClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonColor,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) {
            // This when has no else branch, so it must cover every InstallStatus value; a newly
            // added status will not compile until it gets a label here. UNKNOWN_VERSION reuses the
            // update label.
            val actionLabel = when (game.installStatus) {
                InstallStatus.UPDATE_AVAILABLE -> stringResource(R.string.action_update)
                InstallStatus.UNKNOWN_VERSION  -> stringResource(R.string.action_update)
                InstallStatus.INSTALLED        -> stringResource(R.string.action_play)
                InstallStatus.NOT_INSTALLED    -> stringResource(R.string.action_install)
            }
            Text(text = actionLabel, style = MaterialTheme.typography.labelLarge)
        }
    }
}
