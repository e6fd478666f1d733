/*
 * Collects the shared loading, error, empty, not-found and offline views that screens show in
 * place of, or above, their content. Each one is a stateless composable: a screen picks one from
 * its own UI state and passes in text and callbacks. EmptyContext maps where an empty list appears
 * to the string resource that words it. The shimmer views draw static bars in the surface3 colour
 * with no animation.
 */
package com.landario.hub.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

/** Where an empty list is shown; picks the empty-state message. */
enum class EmptyContext(@StringRes val messageRes: Int) {
    /**
     * Each entry stores only a string resource id. EmptyStateByContext resolves it with
     * stringResource at composition time, so the wording follows the current locale.
     */
    Catalog(R.string.state_empty_catalog),
    Installed(R.string.state_empty_installed),
    Search(R.string.state_empty_search),
}

/** Centered spinner with a loading label. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // The indicator is given no progress value, so it spins indefinitely for as long as
        // LoadingState is shown.
        CircularProgressIndicator()
        Text(stringResource(R.string.state_loading), color = textSecondary)
    }
}

/** Error message, its code when given, and a retry button when onRetry is given. */
@Composable
fun ErrorState(
    message: String,
    errorId: String? = null,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Text(message, color = statusError, textAlign = TextAlign.Center)
        // The code line appears only when errorId is non-null, with the id formatted into the
        // error_code_label string.
        if (errorId != null) {
            Text(
                stringResource(R.string.error_code_label, errorId),
                style = MaterialTheme.typography.labelMedium,
                color = textSecondary,
            )
        }
        // With a null onRetry no button is drawn, leaving only the message and the optional code.
        if (onRetry != null) {
            Button(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
        }
    }
}

/** Centered message for an empty list. */
@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so its own padding or size applies outside
    // the Spacing.lg padding. fillMaxWidth together with centre alignment centres the text
    // horizontally.
    Text(
        text = message,
        modifier = modifier.fillMaxWidth().padding(Spacing.lg),
        color = textSecondary,
        textAlign = TextAlign.Center,
    )
}

/** Empty state worded for its context, with one primary action. */
@Composable
fun EmptyStateByContext(context: EmptyContext, onPrimaryAction: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The message is resolved from the context's resource id. The button below always carries
        // the retry label, whatever action onPrimaryAction performs.
        EmptyState(stringResource(context.messageRes))
        Button(onClick = onPrimaryAction) { Text(stringResource(R.string.action_retry)) }
    }
}

/** Not-found message with one action button. */
@Composable
fun NotFoundState(message: String, onActionClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Text(message, color = textSecondary, textAlign = TextAlign.Center)
        // The button is always labelled back, while what it does is left to onActionClick.
        Button(onClick = onActionClick) { Text(stringResource(R.string.action_back)) }
    }
}

/** Brand line shown above a screen's title. */
@Composable
fun CommonHeader(modifier: Modifier = Modifier) {
    // The caller's modifier is passed through unchanged, so any spacing around the header comes
    // from the caller.
    Text(
        text = stringResource(R.string.app_name),
        modifier = modifier,
        style = MaterialTheme.typography.labelLarge,
        color = textSecondary,
    )
}

/** Placeholder bars shown while content loads. */
@Composable
fun LoadingShimmer(modifier: Modifier = Modifier, lines: Int = 3, lineHeight: Dp = 16.dp) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // A lines value of zero or less makes repeat run no times, leaving an empty Column.
        repeat(lines) {
            Box(
                Modifier.fillMaxWidth().height(lineHeight).clip(RoundedCornerShape(8.dp)).background(surface3),
            )
        }
    }
}

/** Placeholder grid of columns x rows cells. */
@Composable
fun LoadingShimmerGrid(columns: Int, rows: Int, cellHeight: Dp, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        repeat(rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                repeat(columns) {
                    // weight(1f) splits each row's width evenly across the cells, so each cell
                    // narrows as columns grows. A rows or columns value of zero gives an empty
                    // grid.
                    Box(
                        Modifier.weight(1f).height(cellHeight).clip(RoundedCornerShape(12.dp)).background(surface3),
                    )
                }
            }
        }
    }
}

/** Full-width banner shown only while offline. */
@Composable
fun OfflineBanner(isOffline: Boolean, modifier: Modifier = Modifier) {
    // When isOffline is false nothing is emitted at all. The banner then takes no space, so a
    // caller can place it unconditionally.
    if (isOffline) {
        Text(
            text = stringResource(R.string.state_offline_banner),
            modifier = modifier.fillMaxWidth().background(statusWarning).padding(Spacing.xs),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
    }
}
