/*
 * Renders a header row that the caller toggles, with the open/closed flag held outside: the
 * composable keeps no state of its own, so onToggle must flip isExpanded or the section never
 * changes. One flag drives three things at once: the spoken action label, the chevron's target
 * angle, and whether the content slot is composed below the header.
 */
package com.landario.hub.ui.components

import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textPrimary

/**
 * Stateless: isExpanded and onToggle are hoisted, and modifier applies only to the outer column,
 * not to the clickable header.
 */
@Composable
fun CollapsibleSection(
    title: String,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Collapsible section header showing state (expanded vs collapsed). Content is only rendered when expanded.
    // Accessibility services announce both the title and the current action.
    val stateVerb = if (isExpanded) "Thu gọn" else "Mở rộng"

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Modifier order matters: clip comes before background and clickable so the fill and the
        // ripple stay inside the 8dp rounded corners, and padding comes last so the whole padded
        // area is tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(surface3)
                .clickable(onClickLabel = stateVerb, onClick = onToggle)
                .semantics(mergeDescendants = true) {
                    // With mergeDescendants the row is announced as one node, and this description
                    // joins the title and stateVerb with a period, so it changes whenever
                    // isExpanded flips.
                    contentDescription = "$title. $stateVerb"
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Marked as a heading so screen readers can move between sections heading by heading.
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            // Chevron rotates 180deg when expanded, animated for visual feedback.
            val rotation by animateFloatAsState(
                targetValue = if (isExpanded) 180f else 0f,
                label = "chevron_rotation"
            )
            // The fixed 24dp box gives the rotation a stable centre, so the glyph turns in place.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .rotate(rotation),
                contentAlignment = Alignment.Center
            ) {
                // Text-based chevron; downward arrow when collapsed, rotates 180deg when expanded.
                Text(
                    text = "▼",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // When collapsed, content leaves composition entirely, so any state remembered inside it
        // is dropped and rebuilt on re-expand.
        if (isExpanded) {
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}
