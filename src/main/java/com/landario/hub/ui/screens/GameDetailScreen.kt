/*
 * Shows one game's detail screen with three tabs. The game is looked up by id in the catalog view
 * model's Ready state. GameDetailViewModel loads the game, checks module ownership and supplies
 * reviews, and a GameModuleViewModel keyed to this game supplies the module list. Until the
 * catalog holds the game, the screen shows a spinner or a not-found view. After that, the selected
 * tab index picks the overview list, the module list or the review feed.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.data.FeatureGates
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.ui.components.FeatureItem
import com.landario.hub.ui.components.GameDetailHeader
import com.landario.hub.ui.components.GameModuleList
import com.landario.hub.ui.components.LoadingState
import com.landario.hub.ui.components.NotFoundState
import com.landario.hub.ui.viewmodel.CatalogUiState
import com.landario.hub.ui.viewmodel.CatalogViewModel
import com.landario.hub.ui.viewmodel.GameDetailViewModel
import com.landario.hub.ui.viewmodel.GameModuleViewModel
import com.landario.hub.ui.viewmodel.GameModuleViewModelFactory

/**
 * Game detail: the catalog game with its ownership and features, its modules and its published
 * reviews, one tab each.
 */
@Composable
fun GameDetailScreen(
    gameId: String,
    onBackClick: () -> Unit,
    onReviewClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    catalogViewModel: CatalogViewModel = viewModel(),
    viewModel: GameDetailViewModel = viewModel(),
) {
    val context = LocalContext.current
    val uiState by catalogViewModel.state.collectAsState()
    // The game comes only from the catalog's Ready list, so any other catalog state, or an id
    // missing from that list, leaves game null.
    val game = (uiState as? CatalogUiState.Ready)?.games?.find { it.id == gameId }
    // moduleId is recomputed on every composition from the id and the possibly null game.
    val moduleId = deriveModuleIdForGame(gameId, game)
    val ownedState by viewModel.ownedState.collectAsState()
    val gameReviews by viewModel.gameReviews.collectAsState()
    // No release is known for a catalog game, so only the modules are requested.
    val moduleViewModel: GameModuleViewModel = viewModel(
        key = "GameModules_$gameId",
        factory = GameModuleViewModelFactory(gameId, null, context)
    )
    // The module view model was created with a key that includes gameId, so a different game id
    // gets a separate instance and list.
    val moduleState by moduleViewModel.state.collectAsState()
    // remember without a key keeps the selected tab across recompositions. It is not saved across
    // configuration changes and starts again at 0, the overview tab, when the screen re-enters
    // composition.
    var selectedTab by remember { mutableIntStateOf(0) }

    // Both effects are keyed: loadGame runs again only when gameId changes, and checkOwned runs
    // again whenever gameId or the derived moduleId changes.
    LaunchedEffect(gameId) { viewModel.loadGame(gameId) }
    LaunchedEffect(gameId, moduleId) { viewModel.checkOwned(moduleId) }

    // As in AppDetailScreen: a spinner until the catalog is Ready, then not-found for an unknown id.
    if (game == null) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Initial and Loading both show the spinner. Any other catalog state that lacks this
            // game shows not-found, with back as its action.
            if (uiState is CatalogUiState.Loading || uiState == CatalogUiState.Initial) {
                LoadingState()
            } else {
                NotFoundState(message = stringResource(R.string.label_game_not_found), onActionClick = onBackClick)
            }
        }
        // The early return skips the tabs entirely, so the code below can treat game as non-null.
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        IconButton(onClick = onBackClick) {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = stringResource(R.string.nav_back))
        }
        TabRow(selectedTabIndex = selectedTab) {
            // The list order fixes the tab indices (0 overview, 1 modules, 2 reviews), and the
            // when below relies on that order.
            listOf(R.string.tab_overview, R.string.tab_modules, R.string.tab_reviews).forEachIndexed { index, labelRes ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(stringResource(labelRes)) }
                )
            }
        }
        // Any index other than 0 or 1 falls to the reviews branch.
        when (selectedTab) {
            0 -> LazyColumn(
                contentPadding = PaddingValues(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs)
            ) {
                item {
                    // installed is true for every status except NOT_INSTALLED, and outdated only
                    // for UPDATE_AVAILABLE. An update-available game therefore counts as both
                    // installed and outdated when the action button state is computed.
                    GameDetailHeader(
                        gameName = game.name,
                        publisherName = game.publisherName,
                        description = game.description,
                        isFree = game.isFree,
                        isVip = game.isVip,
                        hasVipFeatures = game.hasVipFeatures,
                        hasReview = game.hasReview,
                        ownedState = ownedState,
                        actionState = viewModel.computeActionButtonState(
                            moduleId,
                            installed = game.installStatus != InstallStatus.NOT_INSTALLED,
                            outdated = game.installStatus == InstallStatus.UPDATE_AVAILABLE,
                        ),
                        onActionClick = {}
                    )
                }
                item {
                    Text(
                        text = stringResource(R.string.game_features_title),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
                // Each feature gate for the game gets its own item, and gateResultFor judges it
                // against the current ownedState. The list therefore recomposes when checkOwned
                // updates ownership.
                items(FeatureGates.featuresFor(game.id, game.isVip, game.hasVipFeatures)) { gate ->
                    FeatureItem(gate = gate, result = gateResultFor(gate, ownedState))
                }
            }
            // Retry forces a refresh of the module view model, while download taps are ignored
            // here.
            1 -> GameModuleList(
                state = moduleState,
                onRetry = { moduleViewModel.load(forceRefresh = true) },
                onDownloadClick = {},
                modifier = Modifier.padding(top = Spacing.md)
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(Spacing.md),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm)
            ) {
                // Reviews go through the shared reviewFeedItems helper. It receives the empty-list
                // string, refreshReviews as its refresh action and onReviewClick for opening a
                // review.
                reviewFeedItems(gameReviews, R.string.game_review_list_empty, viewModel::refreshReviews, onReviewClick)
            }
        }
    }
}
