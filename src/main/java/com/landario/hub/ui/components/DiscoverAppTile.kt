/*
 * Builds a tappable catalog card for one AppItem: a gradient icon square, the app name, a free or
 * VIP badge, an optional one-line description and a full-width install button. The icon gradient
 * and drawable come from getAppIconStyle, looked up by app id and remembered per id. The card and
 * the button take separate callbacks: onItemClick fires for taps anywhere on the card except the
 * button, and onActionClick fires only for the button.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.model.AppItem
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

@Composable
fun DiscoverAppTile(
    app: AppItem,
    onItemClick: () -> Unit,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on app.id, so the style is computed again only when this tile is recomposed with a
    // different app, not on every recomposition.
    val iconStyle = remember(app.id) { getAppIconStyle(app.id) }
    val isFree = app.isFree
    // Clip comes before background and clickable, so both the fill and the ripple follow the large
    // rounded shape. Padding comes after clickable, so the padded margin also responds to taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(surface3)
            .clickable(onClick = onItemClick)
            .padding(Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 56dp rounded square draws a two-colour linear gradient from the style list, with
            // a 30dp image centred on it.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        brush = Brush.linearGradient(
                            iconStyle.gradient
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative; the name Text next to it
                // is what accessibility services read.
                Image(
                    painter = painterResource(iconStyle.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp)
                )
            }

            // weight(1f) gives this column whatever width the row has left after the icon and
            // spacing. A long name is then cut off with an ellipsis instead of pushing the row
            // wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.xxs)
            ) {
                Text(
                    text = app.name,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis
                )

                // Only isFree decides the badge, so every app that is not free gets the VIP label
                // and colour.
                if (isFree) {
                    Badge(stringResource(R.string.discover_badge_free), badgeFree)
                } else {
                    Badge(stringResource(R.string.discover_badge_vip), badgeVip)
                }
            }
        }

        // Trimming first means a blank or whitespace-only description, such as "  ", becomes ""
        // and the description line is left out entirely.
        val description = app.description.trim()
        if (description.isNotEmpty()) {
            Text(
                text = description,
                modifier = Modifier.fillMaxWidth(),
                color = textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The column's spacedBy already puts xs between children, so this spacer makes the gap
        // above the button twice xs.
        Spacer(Modifier.height(Spacing.xs))
        // The Button handles its own taps, so pressing it does not also trigger the card's
        // onItemClick. Its label is the same install string for free and VIP apps alike.
        Button(
            onClick = onActionClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accentPrimary,
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(vertical = 10.dp)
        ) {
            Text(stringResource(R.string.action_install))
        }
    }
}

/**
 * Matches exact, case-sensitive ids, and any other id falls through to the green gradient with the
 * chat icon. "app_button_translate" and "app_auto_translate" share the same blue gradient and
 * differ only in their drawable.
 */
private fun getAppIconStyle(appId: String): AppIconStyle {
    return when (appId) {
        "app_key_tts" -> AppIconStyle(
            gradient = listOf(Color(0xFFA78BFA), Color(0xFF7C3AED)),
            iconRes = R.drawable.ic_app_play
        )
        "app_button_translate" -> AppIconStyle(
            gradient = listOf(Color(0xFF38BDF8), Color(0xFF0EA5E9)),
            iconRes = R.drawable.ic_app_chat
        )
        "app_module_reader" -> AppIconStyle(
            gradient = listOf(Color(0xFFF59E0B), Color(0xFFEA580C)),
            iconRes = R.drawable.ic_app_doc
        )
        "app_auto_translate" -> AppIconStyle(
            gradient = listOf(Color(0xFF38BDF8), Color(0xFF0EA5E9)),
            iconRes = R.drawable.ic_app_gear
        )
        else -> AppIconStyle(
            gradient = listOf(Color(0xFF22C55E), Color(0xFF16A34A)),
            iconRes = R.drawable.ic_app_chat
        )
    }
}
