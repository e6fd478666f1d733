/*
 * Holds fixed pieces of Discover screen UI as composable lambdas stored once in a singleton
 * object, so every caller gets the same lambda instance. Most are typed with a LazyGridItemScope
 * receiver and are meant to be passed as lazy grid item content. The play-now label uses a
 * RowScope receiver instead. The lambdas share no state: each reads only string resources and
 * theme values when it is composed.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.landario.hub.R
import com.landario.hub.theme.Spacing
import com.landario.hub.ui.components.CommonHeader
import com.landario.hub.ui.components.LoadingShimmerGrid

internal object ComposableSingletonsDiscoverScreen {
    val title: @Composable (LazyGridItemScope.() -> Unit) =
        @Composable {
            // The small spacer gives a top gap above the heading inside the same grid item.
            Spacer(Modifier.height(Spacing.xxs))
            Text(
                text = stringResource(R.string.screen_discover_title),
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.semantics { heading() },
            )
        }

    val commonHeader: @Composable (LazyGridItemScope.() -> Unit) =
        @Composable {
            CommonHeader()
        }

    val appsSectionHeader: @Composable (LazyGridItemScope.() -> Unit) =
        @Composable {
            // Both strings are resolved during composition, so they follow the current locale.
            SectionHeader(stringResource(R.string.screen_discover_section_apps), stringResource(R.string.action_view_all))
        }

    val loadingGrid: @Composable (LazyGridItemScope.() -> Unit) =
        @Composable {
            // Always shows six 120 dp placeholder cells (2 columns by 3 rows), whatever the real
            // item count.
            LoadingShimmerGrid(columns = 2, rows = 3, cellHeight = 120.dp)
        }

    val playNowText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.action_play_now),
                style = MaterialTheme.typography.labelLarge,
            )
        }

    val miniGameBanner: @Composable (LazyGridItemScope.() -> Unit) =
        @Composable {
            MiniGameBanner()
        }

    val vietnameseGameBanner: @Composable (LazyGridItemScope.() -> Unit) =
        @Composable {
            // An empty lambda is passed as the only argument, so this banner's callback does
            // nothing.
            VietnameseGameBanner({})
        }

    // Preview content: all three callbacks are no-ops, remaining parameters use their defaults.
    val preview: @Composable (() -> Unit) =
        @Composable {
            DiscoverScreen({}, {}, {})
        }
}
