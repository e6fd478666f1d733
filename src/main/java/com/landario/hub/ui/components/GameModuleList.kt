/*
 * Draws the game module screen from a GameModuleState: one when branch chooses between a loading
 * skeleton, an error panel, or a summary header over a scrolling list of module cards. Every
 * error-like outcome goes through the private ErrorBox, which shows a retry button only when asked
 * and wires it to the caller's onRetry. The loaded branch scans module states before drawing
 * anything, so one module whose state is "CORRUPTED" replaces the header and list with an error
 * panel. Download clicks go back up as module ids, and no state is kept here, so each
 * recomposition rebuilds the view from the given state alone.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.landario.hub.R
import com.landario.hub.data.api.GameModuleDto
import com.landario.hub.theme.AccentPrimary
import com.landario.hub.theme.PillShape
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.Surface2
import com.landario.hub.theme.Surface3
import com.landario.hub.theme.TextSecondary
import com.landario.hub.ui.viewmodel.GameModuleState

/**
 * Game module management surface driven by [GameModuleState].
 *
 * State to UI mapping:
 * - `Loading`         to `LoadingSkeleton`
 * - `NotFound`        to `ErrorBox` with title/message, no retry button
 * - `Error`           to `ErrorBox` with retry button bound to `onRetry`
 * - `Loaded` + corrupted-in-list to `ErrorBox` escalation
 * - `Loaded`          to `SummaryHeader` plus a `LazyColumn` of `ModuleCard`
 *
 * Edge cases covered:
 * - Empty module list inside `Loaded`: empty-state label, no crash
 * - Module with `CORRUPTED` state: critical error escalation
 */
@Composable
fun GameModuleList(
    state: GameModuleState,
    onRetry: () -> Unit,
    onDownloadClick: (moduleId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer column and its horizontal padding wrap every branch, so the skeleton, error panels
    // and list share the same side margins.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (state) {
            is GameModuleState.Loading -> {
                LoadingSkeleton()
            }

            is GameModuleState.NotFound -> {
                // NotFound passes showRetry false and leaves onRetry at its empty default, so this
                // panel offers no action.
                ErrorBox(
                    icon = "❓",
                    title = stringResource(R.string.label_game_not_found),
                    message = stringResource(R.string.label_game_not_found_msg),
                    showRetry = false,
                )
            }

            is GameModuleState.Error -> {
                // When state.arg is non-null it is formatted into errorRes; when it is null the
                // let yields null and the elvis falls back to the unformatted string of the same
                // resource.
                ErrorBox(
                    icon = "⚠️",
                    title = stringResource(R.string.label_loading_modules_error),
                    message = state.arg?.let { arg -> stringResource(state.errorRes, arg) }
                        ?: stringResource(state.errorRes),
                    showRetry = true,
                    onRetry = onRetry,
                )
            }

            is GameModuleState.Loaded -> {
                val response = state.modules
                // The check is an exact, case-sensitive string comparison, so only the literal
                // "CORRUPTED" triggers the escalation.
                val hasCorrupted = response.modules.any { it.state == "CORRUPTED" }

                // any returns false on an empty list, so an empty module list always reaches the
                // else branch and its empty-state label.
                if (hasCorrupted && response.modules.isNotEmpty()) {
                    // This escalation hides the summary and every card, and its retry reuses the
                    // same onRetry as the Error state.
                    ErrorBox(
                        icon = "⚠️",
                        title = stringResource(R.string.label_module_corrupted_short),
                        message = stringResource(R.string.label_module_corrupted_long),
                        showRetry = true,
                        onRetry = onRetry,
                    )
                } else {
                    // totalCount is the size of the list itself, while ownedCount and
                    // availableCount are taken as delivered in the response.
                    SummaryHeader(
                        gameTitle = response.gameTitle,
                        ownedCount = response.ownedCount,
                        totalCount = response.modules.size,
                        availableCount = response.availableCount,
                    )
                    Spacer(modifier = Modifier.height(Spacing.sm))

                    // An empty list still shows the header above this label, so the game title
                    // stays visible with a total of zero.
                    if (response.modules.isEmpty()) {
                        EmptyState(stringResource(R.string.label_modules_empty))
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(
                                vertical = Spacing.xs,
                            ),
                            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                        ) {
                            // Keying by moduleId keeps each card's identity when the list changes,
                            // and LazyColumn requires these ids to be distinct. Each click lambda
                            // captures its own dto, so a tap reports that card's id.
                            items(
                                items = response.modules,
                                key = { dto -> dto.moduleId },
                            ) { dto: GameModuleDto ->
                                ModuleCard(
                                    module = dto,
                                    onDownloadClick = { onDownloadClick(dto.moduleId) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a rounded Surface2 card with the game title above one formatted count line.
 */
@Composable
private fun SummaryHeader(
    gameTitle: String,
    ownedCount: Int,
    totalCount: Int,
    availableCount: Int,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(Surface2)
            .padding(Spacing.md),
    ) {
        Column {
            Text(
                text = gameTitle,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(modifier = Modifier.height(Spacing.xxs))
            // The three counts go into the format string in the order owned, total, available, so
            // the resource's placeholders must take them in that order.
            Text(
                text = stringResource(
                    R.string.game_module_count_label,
                    ownedCount,
                    totalCount,
                    availableCount,
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
            )
        }
    }
}

/**
 * Shows fixed placeholder blocks sized like the loaded layout, one 72dp header and three 120dp
 * cards, followed by a small spinner with a loading label.
 */
@Composable
private fun LoadingSkeleton() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // header skeleton
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(Surface3),
        )
        // 3 skeleton module cards
        repeat(3) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(Surface3),
            )
        }
        // A small gap separates the placeholder blocks from the spinner row.
        Spacer(modifier = Modifier.height(Spacing.xs))
        // spinner label
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = AccentPrimary,
                strokeWidth = 2.dp,
            )
            // The gap keeps the 20dp spinner from touching the label text.
            Spacer(modifier = Modifier.width(Spacing.xs))
            Text(
                text = stringResource(R.string.label_modules_loading),
                style = MaterialTheme.typography.bodySmall,
                color = TextSecondary,
            )
        }
    }
}

/**
 * Shows a centered stack of icon, title and message, with a retry button below when showRetry is
 * true.
 */
@Composable
private fun ErrorBox(
    icon: String,
    title: String,
    message: String,
    showRetry: Boolean,
    onRetry: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon is plain text drawn in the display style, so the emoji renders large without an
        // image asset.
        Text(
            text = icon,
            style = MaterialTheme.typography.displayMedium,
        )
        Spacer(modifier = Modifier.height(Spacing.sm))
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(modifier = Modifier.height(Spacing.xxs))
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
        )

        // When showRetry is false the button and its spacer are both left out, so onRetry is never
        // attached.
        if (showRetry) {
            Spacer(modifier = Modifier.height(Spacing.md))
            // The pill-shaped button uses the accent color as its container so it stands out from
            // the secondary-colored message above.
            Button(
                onClick = onRetry,
                shape = PillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AccentPrimary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                Text(stringResource(R.string.action_retry))
            }
        }
    }
}
