/*
 * Renders one installed app as a vertical card with an icon or letter placeholder, the name, the
 * description, a badge row and a full-width action button. All content is read from the given
 * AppItem, and the card keeps no state of its own. installStatus decides three things: whether an
 * update badge appears, the button colour and the button label. Taps on the card go to onItemClick
 * and taps on the button go to onActionClick.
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
import com.landario.hub.model.AppItem
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

/**
 * Card app đã cài — kích thước bên ngoài do [modifier] quyết định.
 */
@Composable
fun InstalledAppTile(
    app: AppItem,
    onItemClick: () -> Unit,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first. clip comes before background and clickable so the
    // fill and the press ripple both follow the rounded shape. padding comes last, so the 16dp
    // inset stays inside the clickable area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(surface2)
            .clickable(onClick = onItemClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both branches draw an 80dp square with the same clip, so cards with and without an icon
        // keep the same height and their text lines up.
        if (app.iconResId != null) {
            Image(
                painter = painterResource(app.iconResId),
                contentDescription = app.name,
                modifier = Modifier
                    .size(80.dp)
                    .clip(MaterialTheme.shapes.large),
            )
        } else {
            // Không có icon: hiện chữ cái đầu của tên app
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(MaterialTheme.shapes.large)
                    .background(surface3),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the name, so "Chess" gives "C". An empty name
                // yields an empty string and a blank tile.
                Text(
                    text = app.name.take(1),
                    style = MaterialTheme.typography.headlineMedium,
                    color = accentPrimary,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The name and the description are each capped at two lines with an ellipsis, which limits
        // how tall long text can make the card.
        Text(
            text = app.name,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = app.description,
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The price badge shows "FREE" in badgeFree when isFree is true, and "VIP" in
            // accentPrimary otherwise.
            Badge(
                text = if (app.isFree) "FREE" else "VIP",
                color = if (app.isFree) badgeFree else accentPrimary,
            )
            // Only UPDATE_AVAILABLE adds this badge. UNKNOWN_VERSION gets no badge, though it
            // still gets the warning colour and the update label below. The spacer sits inside the
            // check, so no gap is left when the badge is absent.
            if (app.installStatus == InstallStatus.UPDATE_AVAILABLE) {
                Spacer(Modifier.width(6.dp))
                UpdateAvailableBadge()
            }
        }
        Spacer(Modifier.height(12.dp))
        // The two update-related states use statusWarning. Every other status falls through to
        // accentPrimary.
        val buttonColor =
            when (app.installStatus) {
                InstallStatus.UPDATE_AVAILABLE, InstallStatus.UNKNOWN_VERSION -> statusWarning
                else -> accentPrimary
            }
        // The button takes its own taps and calls onActionClick instead of the card's onItemClick.
        Button(
            onClick = onActionClick,
            shape = pillShape,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
        ) {
            // The when has no else branch, so adding a new InstallStatus value breaks compilation
            // here until that value gets a label. The colour choice above would instead quietly
            // default to accentPrimary.
            Text(
                text =
                    when (app.installStatus) {
                        InstallStatus.UPDATE_AVAILABLE -> stringResource(R.string.action_update)
                        // UNKNOWN_VERSION shares the update label with UPDATE_AVAILABLE.
                        InstallStatus.UNKNOWN_VERSION -> stringResource(R.string.action_update)
                        InstallStatus.INSTALLED -> stringResource(R.string.action_play)
                        InstallStatus.NOT_INSTALLED -> stringResource(R.string.action_install)
                    },
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
