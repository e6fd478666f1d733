/*
 * Renders a review entry for a game as a rounded card in two layouts: GameReviewRow places the
 * cover beside the text and buttons, and GameReviewTile stacks them vertically for narrower grid
 * cells. Both read the same ReviewItem fields, show a grey placeholder of the same size when there
 * is no cover resource, and map translationStatus to a label and a badge color. The whole card and
 * the review button both invoke onReviewClick, so either tap leads to the same place.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.model.ReviewItem
import com.landario.hub.model.TranslationStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.accentAction
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

@Composable
fun GameReviewRow(
    review: ReviewItem,
    onReviewClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The order of the modifiers matters: clip comes before background so the fill follows the
    // rounded shape. clickable comes before padding so the padded border area also responds to
    // taps and its ripple is clipped to the card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(surface2)
            .clickable(onClick = onReviewClick)
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The placeholder Box takes the same 80 by 100 dp as the image, so the text column starts
        // at the same x position in every row whether or not a cover exists.
        if (review.coverResId != null) {
            // Crop scales the image to cover the whole 80 by 100 dp area while keeping its aspect
            // ratio, and trims whatever overflows, so covers never appear letterboxed.
            Image(
                painter = painterResource(review.coverResId),
                contentDescription = review.gameName,
                modifier = Modifier
                    .size(80.dp, 100.dp)
                    .clip(MaterialTheme.shapes.medium),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(80.dp, 100.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(surface3)
            )
        }
        Spacer(Modifier.width(Spacing.sm))
        // weight(1f) gives this column all of the width left after the fixed 80 dp cover and the
        // spacer, so long names wrap or ellipsize instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = review.gameName,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(Spacing.xxs))
            // Any status other than COMPLETED or IN_PROGRESS falls into else and is shown as not
            // started. This when and the color when below must be changed together, or the label
            // and the color will disagree.
            val statusText = when (review.translationStatus) {
                TranslationStatus.COMPLETED -> stringResource(R.string.translation_status_completed)
                TranslationStatus.IN_PROGRESS -> stringResource(R.string.translation_status_in_progress)
                else -> stringResource(R.string.translation_status_not_started)
            }
            val badgeColor = when (review.translationStatus) {
                TranslationStatus.COMPLETED -> badgeFree
                TranslationStatus.IN_PROGRESS -> statusWarning
                else -> textSecondary
            }
            // Badge receives only the resolved text and color, so how the pill looks is decided
            // there, not here.
            Badge(statusText, badgeColor)
            Spacer(Modifier.height(Spacing.sm))
            // Both buttons have weight(1f), so they share the width equally after the gap: a 200
            // dp column with a gap g gives each button (200 − g) / 2.
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                Button(
                    onClick = {},
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = pillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentPrimary.copy(alpha = 0.15f),
                        contentColor = accentPrimary
                    )
                ) {
                    Text(stringResource(R.string.btn_hd_mod), style = MaterialTheme.typography.labelSmall)
                }
                // This button repeats the card's own click action, so its tap and a tap on the
                // card body behave the same.
                Button(
                    onClick = onReviewClick,
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = pillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentPrimary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    Text(stringResource(R.string.btn_review), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
fun GameReviewTile(
    review: ReviewItem,
    onReviewClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(surface2)
            .clickable(onClick = onReviewClick)
            .padding(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Here the cover stretches to the tile's full width at a fixed 90 dp height, so with Crop
        // a wide tile shows a horizontal band of the image.
        if (review.coverResId != null) {
            Image(
                painter = painterResource(review.coverResId),
                contentDescription = review.gameName,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp)
                    .clip(MaterialTheme.shapes.medium),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(surface3)
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        // Because of fillMaxWidth, the text box spans the tile, and the name is laid out from the
        // start edge even though the parent column centers its children.
        Text(
            text = review.gameName,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(Modifier.height(Spacing.xxs))
        // The full-width Row puts the badge at the start edge. Without it, the parent's
        // CenterHorizontally alignment would center the badge under the cover.
        Row(modifier = Modifier.fillMaxWidth()) {
            val statusText = when (review.translationStatus) {
                TranslationStatus.COMPLETED -> stringResource(R.string.translation_status_completed)
                TranslationStatus.IN_PROGRESS -> stringResource(R.string.translation_status_in_progress)
                else -> stringResource(R.string.translation_status_not_started)
            }
            val badgeColor = when (review.translationStatus) {
                TranslationStatus.COMPLETED -> badgeFree
                TranslationStatus.IN_PROGRESS -> statusWarning
                else -> textSecondary
            }
            Badge(statusText, badgeColor)
        }
        Spacer(Modifier.height(Spacing.sm))
        // In the tile, the buttons are stacked and each fills the width, since there is no room to
        // put them side by side. spacedBy puts the xxs gap only between them.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
            Button(
                onClick = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentAction.copy(alpha = 0.15f),
                    contentColor = accentAction
                )
            ) {
                Text(stringResource(R.string.btn_hd_pack), style = MaterialTheme.typography.labelSmall)
            }
            Button(
                onClick = onReviewClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentPrimary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                Text(stringResource(R.string.btn_review), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
