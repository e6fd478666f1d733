/*
 * Draws a padded, rounded panel that lists grant events in list order, or a single placeholder
 * line when the list is empty. DemoHistoryList owns the panel and the gaps between entries. It
 * hands each event to GrantHistoryRow, which lays out a line with time and action, a target line,
 * and optional reason and source lines. Neither function keeps state, so the output depends only
 * on the events passed in.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.data.api.GrantEventDto
import com.landario.hub.theme.surface2
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.textSecondary
import com.landario.hub.theme.textTertiary

/**
 * Renders a list of GrantEvent objects.
 * Each row shows: timestamp, action (GRANT/REVOKE), module/source, reason.
 */
@Composable
fun DemoHistoryList(events: List<GrantEventDto>, modifier: Modifier = Modifier) {
    // Clipping before the background keeps the fill inside the 12dp corners, and padding after it
    // insets the content without shrinking the filled area.
    Box(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface2)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // With an empty list the panel still shows the placeholder text, so it never shrinks
            // to bare padding.
            if (events.isEmpty()) {
                Text(
                    stringResource(R.string.label_no_permission_history),
                    color = textTertiary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                events.forEachIndexed { index, event ->
                    if (index > 0) {
                        Spacer(Modifier.height(8.dp))
                    }
                    GrantHistoryRow(event = event)
                }
            }
        }
    }
}

/**
 * Any action other than GRANT, in any letter case, counts as a revocation, so an unknown or blank
 * action shows as REVOKE in the warning color.
 */
@Composable
private fun GrantHistoryRow(event: GrantEventDto) {
    val isGrant = event.action.equals("GRANT", ignoreCase = true)
    val actionColor = if (isGrant) statusSuccess else statusWarning
    val actionLabel = if (isGrant) "GRANT" else "REVOKE"

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The timestamp keeps at most the first 16 characters of occurredAt and turns each T into
        // a space. For an ISO-8601 date-time, that leaves the date, hours and minutes.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Timestamp
            Text(
                event.occurredAt.take(16).replace('T', ' '),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Action badge — colored text only
            Text(
                actionLabel,
                color = actionColor,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // The target falls back from moduleId to type to the literal (unknown), so this line
        // always renders.
        Spacer(Modifier.height(2.dp))
        // Module / target
        Text(
            event.moduleId ?: event.type ?: "(unknown)",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Reason if present
        if (event.reason != null) {
            // Each optional line brings its own 2dp spacer, so a missing reason leaves no stray
            // gap.
            Spacer(Modifier.height(2.dp))
            Text(
                stringResource(R.string.label_reason_prefix, event.reason),
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Source, shown only when it mentions DEMO
        if (event.source != null && event.source.contains("DEMO", ignoreCase = true)) {
            // Because this is a substring test, any source containing DEMO in any case qualifies.
            Spacer(Modifier.height(2.dp))
            Text(
                stringResource(R.string.label_source_prefix, event.source),
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
