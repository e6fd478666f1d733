/*
 * Renders a subtitle status pill: a rounded row on a surface3 background, holding either a small
 * spinner or a colored dot, followed by the state's label. The private accentColor extension
 * supplies the indicator color, and the enum's labelRes supplies the text. The preview draws one
 * bubble per enum value under the app theme.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusInfo
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textTertiary

/**
 * Subtitle bubble.
 *
 * Renders an info pill reflecting the subtitle workflow state for the current
 * episode. Color mapping:
 * - DOWNLOAD_AVAILABLE → info
 * - DOWNLOADING / UPDATING → warning (with a progress spinner, not clickable)
 * - READY_TO_ENABLE → success
 * - NO_PACKAGE → tertiary text
 * - EPISODE_MISSING / AMBIGUOUS_TITLE / NEEDS_VIP → warning
 * - NEEDS_CONNECTION → error
 */
@Composable
fun SubtitleBubble(
    state: SubtitleBubbleState,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // One color serves both the spinner and the dot, so each state shows its color whichever
    // indicator appears.
    val color = state.accentColor()
    // Clicks are disabled only in the two in-progress states; every other state fires onClick,
    // which defaults to a no-op.
    val interactive = state != SubtitleBubbleState.DOWNLOADING &&
        state != SubtitleBubbleState.UPDATING
    // Clip comes before background so the fill follows the pill shape, and padding comes after
    // clickable so the touch area includes the padding.
    Row(
        modifier = modifier
            .clip(pillShape)
            .background(surface3)
            .clickable(enabled = interactive, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This checks the same two states as interactive, so a spinning bubble is never clickable.
        if (state == SubtitleBubbleState.DOWNLOADING || state == SubtitleBubbleState.UPDATING) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = color,
                strokeWidth = 2.dp,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(pillShape)
                    .background(color),
            )
        }
        // The label stays onSurface in every state, and only the indicator carries the state
        // color.
        Text(
            text = stringResource(state.labelRes),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * This when covers every enum value with no else branch, so a new state won't compile until it
 * gets a color here.
 */
private fun SubtitleBubbleState.accentColor(): Color = when (this) {
    SubtitleBubbleState.READY_TO_ENABLE -> statusSuccess
    SubtitleBubbleState.DOWNLOAD_AVAILABLE -> statusInfo
    SubtitleBubbleState.DOWNLOADING,
    SubtitleBubbleState.UPDATING,
    SubtitleBubbleState.EPISODE_MISSING,
    SubtitleBubbleState.AMBIGUOUS_TITLE,
    SubtitleBubbleState.NEEDS_VIP,
    -> statusWarning
    SubtitleBubbleState.NEEDS_CONNECTION -> statusError
    SubtitleBubbleState.NO_PACKAGE -> textTertiary
}

// ----- Previews -----

@Preview(name = "SubtitleBubble states", showBackground = true)
@Composable
fun SubtitleBubblePreviewAllStates() {
    LandaRioHubTheme {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(16.dp),
        ) {
            // values() keeps declaration order, so the preview lists the states in enum order and
            // picks up new ones automatically.
            SubtitleBubbleState.values().forEach {
                SubtitleBubble(state = it)
            }
        }
    }
}
