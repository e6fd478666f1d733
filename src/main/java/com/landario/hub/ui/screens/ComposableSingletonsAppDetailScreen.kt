/*
 * Holds composable lambdas as top-level values, each created once, which AppDetailScreen and its
 * preview can pass around; every lambda renders fixed content from string resources and the theme,
 * with no state of its own.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.landario.hub.R
import com.landario.hub.theme.textSecondary

// Shared composable lambdas used by AppDetailScreen and its preview.

internal val appDetailScreenPreviewLambda: @Composable () -> Unit = {
    AppDetailScreen(
        "demo-id",
        {},
    )
}
/**
 * The localized back label is passed as the format argument of the arrow-label string, so where
 * the arrow sits relative to the text is set by the resource.
 */
internal val backButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.label_back_arrow, stringResource(R.string.action_back)), style = MaterialTheme.typography.labelMedium)
}
/**
 * Drawn with textSecondary at 70% alpha, which makes the note fainter than text in the plain
 * secondary color.
 */
internal val demoNoteItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.label_demo_h08_h10),
        color = textSecondary.copy(alpha = 0.7f),
        style = MaterialTheme.typography.bodySmall,
    )
}
