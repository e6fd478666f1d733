/*
 * Renders one GameItem as a vertical card with a cover image or initial-letter placeholder, the
 * name, the description, a FREE/VIP badge and a full-width button. Tapping the card body calls
 * onItemClick, while the button reports its own taps through onActionClick. The button label is
 * the same literal for every game.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.landario.hub.model.GameItem
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.accentAction
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.surface2
import com.landario.hub.theme.textSecondary

@Composable
fun DiscoverGameTile(
    game: GameItem,
    onItemClick: () -> Unit,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // large shape. Padding comes after clickable, so the padded area also counts as part of the
    // tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(surface2)
            .clickable { onItemClick() }
            .padding(Spacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The placeholder keeps the same 80dp size and medium shape as the cover, so the text
        // below starts at the same height either way.
        if (game.coverResId != null) {
            Image(
                painter = painterResource(id = game.coverResId),
                contentDescription = game.name,
                modifier = Modifier
                    .size(80.dp)
                    .clip(MaterialTheme.shapes.medium)
            )
        } else {
            // Placeholder tile showing the first letter of the game name
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(surface2),
                contentAlignment = Alignment.Center
            ) {
                // take(1) gives an empty string for an empty name, which leaves the box blank
                // instead of throwing as first() would. The box uses the same surface2 as the
                // card, so only the letter stands out.
                Text(
                    text = game.name.take(1),
                    color = accentPrimary,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }

        Spacer(Modifier.height(Spacing.sm))

        // fillMaxWidth with start-aligned text keeps the name left-aligned even though the column
        // centers its children. The two-line cap with ellipsis stops long names or descriptions
        // from growing the tile.
        Text(
            text = game.name,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(Spacing.xxs))

        Text(
            text = game.description,
            modifier = Modifier.fillMaxWidth(),
            color = textSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(Modifier.height(Spacing.xs))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // isFree picks the label and the color together: true gives FREE in accentAction, and
            // false gives VIP in accentPrimary.
            Badge(
                text = if (game.isFree) "FREE" else "VIP",
                color = if (game.isFree) accentAction else accentPrimary
            )
        }

        Spacer(Modifier.height(Spacing.sm))

        // The button consumes its own clicks, so a tap on it calls onActionClick and does not also
        // reach the card's onItemClick.
        Button(
            onClick = onActionClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = accentPrimary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ),
            content = {
                Text("Coming Soon")
            }
        )
    }
}
