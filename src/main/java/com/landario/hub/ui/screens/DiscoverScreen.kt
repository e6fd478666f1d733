/*
 * Builds the Discover screen as a two-column lazy grid fed by CatalogViewModel's state flow.
 * DiscoverScreen collects the catalog state and derives a filtered, sorted app list and game list
 * from it. It filters by the locally remembered chip index and the view model's searchQuery. It
 * then lays out full-width rows (header, search field, a loading or error row, chips, banners,
 * section headers) around the app cells and one full-width games column. SearchBar writes the
 * query into the view model and FilterChips reports the tapped index, and both lists read these
 * values. The other composables are stateless pieces of that layout.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.data.model.ItemCapabilityState
import com.landario.hub.model.AppItem
import com.landario.hub.model.GameItem
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.accentAction
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.surface2
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.components.CommonHeader
import com.landario.hub.ui.components.DiscoverAppTile
import com.landario.hub.ui.components.DiscoverGameTile
import com.landario.hub.ui.components.EmptyContext
import com.landario.hub.ui.components.EmptyStateByContext
import com.landario.hub.ui.components.ErrorState
import com.landario.hub.ui.components.LoadingState
import com.landario.hub.ui.viewmodel.CatalogUiState
import com.landario.hub.ui.viewmodel.CatalogViewModel

// Màn hình Khám phá: lưới 2 cột với bộ lọc (All · Free · VIP), danh sách app và game.
@Composable
fun DiscoverScreen(
    onAppClick: (String) -> Unit,
    onGameClick: (String) -> Unit,
    onActionClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CatalogViewModel = viewModel(),
) {
    // Index into filterLabels, held with remember only. It survives recomposition but resets when
    // the screen leaves composition or the configuration changes.
    var selectedFilter by remember { mutableIntStateOf(0) }
    // Label order must match the indices tested in the filters below, because FilterChips reports
    // the position of the tapped label.
    val filterLabels = listOf(
        stringResource(R.string.filter_all),
        stringResource(R.string.filter_free),
        stringResource(R.string.filter_vip),
    )

    // Collect catalog state + apply filter
    val state by viewModel.state.collectAsState()

    // 0 = tất cả, 1 = miễn phí, 2 = VIP; mục miễn phí xếp trước
    val appsState = state
    // state is a delegated property, which Kotlin cannot smart-cast, so it is copied to a local
    // val before the is-check to reach apps. Apps pass four filters in order: supported
    // capability, not hidden or withdrawn, chip match, then a case-insensitive search on name or
    // description. The stable sort by isFree puts free apps first and keeps catalog order within
    // each group. For example, [VIP A, free B, VIP C, free D] becomes [B, D, A, C].
    val list = if (appsState is CatalogUiState.Ready) {
        appsState.apps
            .filter { it.capabilityState != ItemCapabilityState.UNSUPPORTED_CAPABILITY }
            .filter { !it.isHidden && !it.isWithdrawn }
            .filter {
                // An item that is both free and VIP shows under chip 1 and chip 2. Any index other
                // than 0, 1 or 2 matches nothing.
                selectedFilter == 0 ||
                    (selectedFilter == 1 && it.isFree) ||
                    (selectedFilter == 2 && it.isVip)
            }
            .filter {
                // A blank query lets every item through, so the search filter only narrows once
                // text is typed.
                viewModel.searchQuery.isBlank() ||
                    it.name.contains(viewModel.searchQuery, ignoreCase = true) ||
                    it.description.contains(viewModel.searchQuery, ignoreCase = true)
            }
            .sortedByDescending { it.isFree }
    } else {
        // Non-Ready states yield an empty list, so no app cells are emitted while loading or on
        // error.
        emptyList<AppItem>()
    }
    val gamesState = state
    // Games get only the chip and search filters, since the capability, hidden and withdrawn
    // checks here apply to apps alone. They use the same free-first stable sort as apps.
    val discoverGames = if (gamesState is CatalogUiState.Ready) {
        gamesState.games
            .filter {
                selectedFilter == 0 ||
                    (selectedFilter == 1 && it.isFree) ||
                    (selectedFilter == 2 && it.isVip)
            }
            .filter {
                viewModel.searchQuery.isBlank() ||
                    it.name.contains(viewModel.searchQuery, ignoreCase = true) ||
                    it.description.contains(viewModel.searchQuery, ignoreCase = true)
            }
            .sortedByDescending { it.isFree }
    } else {
        emptyList<GameItem>()
    }

    // Every non-app row uses GridItemSpan(maxLineSpan) to take the full width, so only app tiles
    // sit two per row.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(
            start = Spacing.md,
            end = Spacing.md,
            top = Spacing.md,
            bottom = Spacing.lg,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        item(span = {
            GridItemSpan(maxLineSpan)
        }) {
            MainTopAppBar()
        }

        item(span = {
            GridItemSpan(maxLineSpan)
        }) {
            // No view model is passed, so SearchBar resolves its own with viewModel(). Under the
            // same ViewModelStoreOwner, that returns the same instance as DiscoverScreen's
            // default.
            SearchBar(
                modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.md),
            )
        }

        // Adds at most one full-width status row. Ready adds nothing here because the lists below
        // carry the content. Initial is matched by type and Loading by equality.
        when (state) {
            is CatalogUiState.Initial, CatalogUiState.Loading -> {
                item(span = {
                    GridItemSpan(maxLineSpan)
                }) {
                    LoadingState()
                }
            }
            is CatalogUiState.Error -> {
                // Explicit cast for the same reason as above: the delegated state cannot be
                // smart-cast. The error code's enum name is passed as the displayed id.
                val s = state as CatalogUiState.Error
                item(span = {
                    GridItemSpan(maxLineSpan)
                }) {
                    ErrorState(
                        message = s.errorMessage,
                        errorId = s.errorCode.name,
                        onRetry = { viewModel.refresh() },
                    )
                }
            }
            is CatalogUiState.Ready -> {
            }
        }

        // Chips, the banner and the apps header render in every state, including loading and
        // error.
        item(span = {
            GridItemSpan(maxLineSpan)
        }) {
            // The callback stores the tapped index in selectedFilter, so both lists are rebuilt
            // with the new chip on the next composition.
            FilterChips(filterLabels, selectedFilter) { selectedFilter = it }
        }
        item(span = {
            GridItemSpan(maxLineSpan)
        }) {
            VietnameseGameBanner(onClick = { })
        }
        item(span = {
            GridItemSpan(maxLineSpan)
        }) {
            SectionHeader(
                stringResource(R.string.screen_discover_section_apps),
                action = stringResource(R.string.action_view_all),
            )
        }

        // Catalog apps render
        if (list.isEmpty() && state is CatalogUiState.Ready) {
            // The empty-state row appears only once the catalog is Ready, so an empty list during
            // loading or error shows nothing here. The context is Search when a query is typed and
            // Catalog otherwise, and both offer refresh.
            item(span = {
                GridItemSpan(maxLineSpan)
            }) {
                EmptyStateByContext(
                    context = if (viewModel.searchQuery.isBlank()) EmptyContext.Catalog else EmptyContext.Search,
                    onPrimaryAction = { viewModel.refresh() },
                )
            }
        } else {
            // Keys are app ids. Lazy grid keys must be unique, so two apps sharing an id would
            // fail here. Keys also keep each cell tied to its app when filtering reorders the
            // list.
            items(items = list, key = { it.id }) { app ->
                AppItemContent(
                    app,
                    onAppClick,
                    onActionClick
                )
            }
        }

        item(span = {
            GridItemSpan(maxLineSpan)
        }) {
            MiniGameBanner()
        }

        // Games — ở cuối, chiếm cả 2 cột
        item(span = {
            GridItemSpan(maxLineSpan)
        }) {
            // All game tiles are composed inside this single grid item rather than lazily per
            // tile. The whole game list is laid out whenever this item is in view.
            Column {
                SectionHeader(
                    stringResource(R.string.screen_discover_section_games),
                    action = stringResource(R.string.action_view_all),
                )
                Spacer(Modifier.height(Spacing.sm))
                if (discoverGames.isEmpty() && state is CatalogUiState.Ready) {
                    EmptyStateByContext(
                        context = if (viewModel.searchQuery.isBlank()) EmptyContext.Catalog else EmptyContext.Search,
                        onPrimaryAction = { viewModel.refresh() },
                    )
                } else {
                    // Both the tile and its action button open the game through onGameClick, and
                    // onActionClick is not used for games. Each tile, including the last, is
                    // followed by a small spacer.
                    discoverGames.forEach { game ->
                        DiscoverGameTile(
                            game,
                            onItemClick = { onGameClick(game.id) },
                            onActionClick = { onGameClick(game.id) },
                        )
                        Spacer(
                            Modifier.height(Spacing.sm),
                        )
                    }
                }
            }
        }
    }
}

/** Brand line above the Discover title. */
@Composable
private fun MainTopAppBar() {
    Column {
        CommonHeader()
        Spacer(Modifier.height(Spacing.xxs))
        // Marked as a heading so accessibility services can jump to it.
        Text(
            text = stringResource(R.string.screen_discover_title),
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.semantics { heading() },
        )
    }
}

/** Search field; typing writes the view model's searchQuery, which filters the grid. */
@Composable
private fun SearchBar(modifier: Modifier = Modifier, viewModel: CatalogViewModel = viewModel()) {
    // The field is controlled: it shows searchQuery and each keystroke overwrites it, so the
    // visible text is whatever the view model holds.
    OutlinedTextField(
        value = viewModel.searchQuery,
        onValueChange = { viewModel.searchQuery = it },
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.label_search_hint)) },
        singleLine = true,
        shape = pillShape,
    )
}

/** One app cell of the grid: the tile opens the app, its button runs the action. */
@Composable
private fun AppItemContent(app: AppItem, onAppClick: (String) -> Unit, onActionClick: (String) -> Unit) {
    // Callbacks receive the app id, not the AppItem, so callers look items up by id.
    DiscoverAppTile(
        app = app,
        onItemClick = { onAppClick(app.id) },
        onActionClick = { onActionClick(app.id) },
    )
}

/**
 * Draws one pill per label and reports the tapped label's position. The caller owns the selection,
 * so the chips highlight whatever index is passed in, and an index outside the labels highlights
 * none.
 */
@Composable
internal fun FilterChips(labels: List<String>, selected: Int, onSelected: (Int) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { idx, label ->
            val active = idx == selected
            // The active pill uses the accent background with onPrimary text. Inactive pills use
            // surface2 with textSecondary.
            val bg = if (active) accentAction else surface2
            Box(
                modifier = Modifier
                    .clip(pillShape)
                    .background(bg)
                    .clickable { onSelected(idx) }
                    .padding(horizontal = Spacing.md, vertical = Spacing.xs),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = label,
                    color = if (active) MaterialTheme.colorScheme.onPrimary else textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Full-width tappable banner with title, subtitle and call-to-action text on the left and a fixed
 * 96 dp image on the right. The text column's weight(1f) takes whatever width the image leaves.
 */
@Composable
internal fun VietnameseGameBanner(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(accentAction.copy(alpha = 0.18f))
            .clickable(onClick = onClick)
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column (modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.vietnamese_game_banner_title),
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(Spacing.xs))
            Text(
                text = stringResource(R.string.vietnamese_game_banner_subtitle),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(Spacing.sm))
            Text(
                text = stringResource(R.string.vietnamese_game_banner_cta),
                color = accentAction,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // A null contentDescription marks the image as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(R.drawable.ic_game_console),
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .padding(start = Spacing.xxs)
        )
    }
}

/**
 * Title and action label are pushed to opposite edges by SpaceBetween. The title is marked as a
 * heading for accessibility.
 */
@Composable
internal fun SectionHeader(title: String, action: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = action,
            modifier = Modifier.clickable { },
            color = accentAction,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Banner row with a title, a subtitle and a pill button beside a 110 by 72 dp image. clip comes
 * before clickable, so the ripple stays inside the rounded shape even though the background is
 * transparent.
 */
@Composable
internal fun MiniGameBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(Color.Transparent)
            .clickable { }
            .padding(horizontal = Spacing.xxs, vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.mini_game_title),
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(Spacing.xxs))
            Text(
                text = stringResource(R.string.mini_game_subtitle),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(Spacing.sm))
            Button(
                onClick = { },
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentAction,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                contentPadding = PaddingValues(horizontal = Spacing.md, vertical = 6.dp),
            )
            {
                // The button label comes from ComposableSingletonsDiscoverScreen.playNowText,
                // which is called with the button's RowScope.
                ComposableSingletonsDiscoverScreen.playNowText(this)
            }
        }
        Image(
            painter = painterResource(R.drawable.ic_mini_game_cards),
            contentDescription = null,
            modifier = Modifier
                .size(width = 110.dp, height = 72.dp)
                .padding(start = Spacing.xs),
        )
    }
}


/**
 * Renders DiscoverScreen inside the app theme with no-op callbacks and the default view model.
 */
@Preview
@Composable
fun DiscoverScreenPreview() {
    LandaRioHubTheme {
        DiscoverScreen({}, {}, {})
    }
}
