package com.landario.hub.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.landario.hub.R
import com.landario.hub.theme.Spacing
import com.landario.hub.ui.components.CommonHeader
import com.landario.hub.ui.components.EmptyContext
import com.landario.hub.ui.components.EmptyStateByContext
import com.landario.hub.ui.components.LoadingShimmer

/**
 * Singleton composable lambdas used by the installed screen.
 */
@Suppress("ktlint", "detekt")
internal object ComposableSingletons {
    /**
     * Every lambda here captures no state, so each is a single shared instance and recomposition
     * receives the same reference every time.
     */
    // Not named InstalledScreenKt: the Compose compiler emits ComposableSingletons$InstalledScreenKt
    // for InstalledScreen.kt's own lambdas, and the two JVM class names would clash.
    @Suppress("ClassName")
    internal object InstalledScreenLambdas {
        internal val commonHeader: @Composable LazyItemScope.() -> Unit = { CommonHeader() }

        /**
         * Renders the same Installed empty state as secondEmptyState; its primary action is a
         * no-op, so tapping it does nothing.
         */
        internal val emptyState: @Composable LazyItemScope.() -> Unit = {
            val ctx = EmptyContext.Installed
            EmptyStateByContext(context = ctx, onPrimaryAction = {})
        }

        internal val loadingShimmer: @Composable LazyItemScope.() -> Unit = {
            LoadingShimmer(lines = 4)
        }

        internal val cacheBanner: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = stringResource(R.string.cache_banner_message),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }

        /**
         * The heading semantics let accessibility services treat the title as a heading for
         * navigation.
         */
        internal val title: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(Spacing.xxs))
            Text(
                text = stringResource(R.string.screen_installed_title),
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.semantics { heading() },
            )
        }

        internal val secondEmptyState: @Composable LazyItemScope.() -> Unit = {
            val ctx = EmptyContext.Installed
            EmptyStateByContext(context = ctx, onPrimaryAction = {})
        }

        /**
         * The RowScope receiver means this text must go into a slot that lays its content out as a
         * row.
         */
        internal val closeButtonText: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.action_close_dialog))
        }

        internal val updateDialogTitle: @Composable () -> Unit = {
            Text(stringResource(R.string.update_dialog_title))
        }

        /**
         * All three callbacks are no-ops, so no screen action has any effect.
         */
        internal val preview: @Composable () -> Unit = {
            InstalledScreen({}, {}, {})
        }
    }
}
