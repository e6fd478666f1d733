/*
 * Builds the screen of installed and hidden catalog items from the catalog view model's state, and
 * offers an update for a listed game. When the state is Ready, the visible app and game lists are
 * cut down from the catalog and given a fixed install status, while hidden or withdrawn items go
 * to a third collapsible section. A LazyColumn shows banners, the loading or error view, and the
 * three sections in that order. A produceState check fetches update info for the first game marked
 * UPDATE_AVAILABLE; its button sets pendingUpdate, which opens the prompt dialog. Confirming
 * launches applyPartialUpdate and turns its result into a status message, which a second dialog
 * shows until closed.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.data.cache.CatalogCache
import com.landario.hub.data.model.ItemCapabilityState
import com.landario.hub.data.repository.VisibilityRepository
import com.landario.hub.download.DownloadRepository
import com.landario.hub.download.DownloadResult
import com.landario.hub.download.UpdateInfo
import com.landario.hub.model.AppItem
import com.landario.hub.model.GameItem
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.textSecondary
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.components.ErrorState
import com.landario.hub.ui.components.InstalledAppTile
import com.landario.hub.ui.components.InstalledGameRow
import com.landario.hub.ui.components.LoadingState
import com.landario.hub.ui.viewmodel.CatalogUiState
import com.landario.hub.ui.viewmodel.CatalogViewModel
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun InstalledScreen(
    onAppClick: (String) -> Unit,
    onGameClick: (String) -> Unit,
    onActionClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CatalogViewModel = viewModel()
) {
    // Apps and games start expanded and hidden items collapsed; the flags use remember, so they
    // reset to these values when the screen leaves composition or its host is recreated.
    var appsExpanded by remember { mutableStateOf(true) }
    var gamesExpanded by remember { mutableStateOf(true) }
    var hiddenExpanded by remember { mutableStateOf(false) }

    // Every change to the view model state recomposes the screen and recomputes all four lists
    // below.
    val uiState by viewModel.state.collectAsState()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Update dialog state
    var pendingUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
    // updateInProgress blocks a second confirm while a download runs; updateStatusMessage, when
    // not null, drives the status dialog at the end of the screen.
    var updateInProgress by remember { mutableStateOf(false) }
    var updateStatusMessage by remember { mutableStateOf<String?>(null) }

    val repository = remember { VisibilityRepository.getInstance(context) }

    // Drops unsupported, hidden and withdrawn apps, puts free apps first and keeps one, marked
    // INSTALLED. For example, apps A (not free), B (free) and C (hidden) become [B]: C is filtered
    // out, and sortedByDescending puts true before false. Any state other than Ready gives an
    // empty list.
    val installedApps = when (val state = uiState) {
        is CatalogUiState.Ready -> state.apps
            .filter { item ->
                item.capabilityState != ItemCapabilityState.UNSUPPORTED_CAPABILITY
            }
            .filter { !it.isHidden && !it.isWithdrawn }
            .sortedByDescending { it.isFree }
            .take(1)
            .map { it.copy(installStatus = InstallStatus.INSTALLED) }
        else -> emptyList()
    }
    // Unlike the apps, games get no capability filter, and the one game kept is always marked
    // UPDATE_AVAILABLE, so a non-empty list always gives the update check below a candidate.
    val installedGames = when (val state = uiState) {
        is CatalogUiState.Ready -> state.games
            .filter { !it.isHidden && !it.isWithdrawn }
            .sortedByDescending { it.isFree }
            .take(1)
            .map { it.copy(installStatus = InstallStatus.UPDATE_AVAILABLE) }
        else -> emptyList()
    }
    // Every hidden or withdrawn app is listed, with no capability filter and no limit on count.
    val hiddenApps = when (val state = uiState) {
        is CatalogUiState.Ready -> state.apps.filter { it.isHidden || it.isWithdrawn }.map { 
            it.copy(installStatus = InstallStatus.INSTALLED)
        }
        else -> emptyList()
    }
    val hiddenGames = when (val state = uiState) {
        is CatalogUiState.Ready -> state.games.filter { it.isHidden || it.isWithdrawn }.map {
            it.copy(installStatus = InstallStatus.INSTALLED)
        }
        else -> emptyList()
    }

    // Created once and kept for as long as the screen stays in composition; the update check and
    // the update download both use this instance.
    val downloadRepository = remember { DownloadRepository(context) }
    // Check update info for first game with UPDATE_AVAILABLE status. A game carries no package
    // name, so the check asks for the installed app's package.
    val gameUpdateInfo by produceState<UpdateInfo?>(initialValue = null, installedGames) {
        // The check restarts only when installedGames changes. If there is no such game or no
        // installed app with a package name, it sets nothing and the value stays as it was, null
        // at first.
        val gameWithUpdate = installedGames.firstOrNull { it.installStatus == InstallStatus.UPDATE_AVAILABLE }
        val packageName = installedApps.firstOrNull()?.packageName
        if (gameWithUpdate != null && packageName != null) {
            value = downloadRepository.checkForUpdate("demo_account", packageName)
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = Spacing.md, top = Spacing.md, end = Spacing.md, bottom = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md)
    ) {
        item {
            FirstLaunchDisclaimerBanner()
        }
        item {
            CatalogCacheFreshnessBanner()
        }
        // uiState is a delegated property, so Kotlin cannot smart-cast it and the explicit cast is
        // needed after the type check.
        if (uiState is CatalogUiState.Ready && (uiState as CatalogUiState.Ready).servedFromCache) {
            item {
                CachedDataBanner()
            }
        }
        // Ready adds nothing here because its content follows in the sections below. In the other
        // states those lists are empty, so expanded sections show the empty text under their
        // headers.
        when (uiState) {
            is CatalogUiState.Initial, CatalogUiState.Loading -> item { LoadingState() }
            is CatalogUiState.Error -> item {
                // An explicit cast is needed for the same reason as above: the delegated uiState
                // cannot be smart-cast inside the item lambda.
                val errorState = uiState as CatalogUiState.Error
                ErrorState(
                    message = errorState.errorMessage,
                    errorId = errorState.errorCode.name,
                    onRetry = { viewModel.refresh() }
                )
            }
            is CatalogUiState.Ready -> Unit
        }

        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { appsExpanded = !appsExpanded }
                    .padding(vertical = Spacing.xs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header count is the size of the derived list, so with the take(1) above it
                // is at most 1.
                Text(
                    text = stringResource(R.string.installed_apps_section, installedApps.size),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground
                )
                // The up arrow shows while the section is expanded, and the content description
                // names the action a tap performs, collapse or expand.
                Icon(
                    imageVector = if (appsExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = stringResource(
                        if (appsExpanded) R.string.action_collapse else R.string.action_expand
                    ),
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
        }
        if (appsExpanded) {
            if (installedApps.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.installed_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
            } else {
                // The item ids serve as LazyColumn keys, which must be unique across the whole
                // list.
                items(installedApps, key = { it.id }) { app ->
                    InstalledAppTile(app, { onAppClick(app.id) }, { onActionClick(app.id) })
                }
            }
        }

        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { gamesExpanded = !gamesExpanded }
                    .padding(vertical = Spacing.xs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.installed_games_section, installedGames.size),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground
                )
                Icon(
                    imageVector = if (gamesExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = stringResource(
                        if (gamesExpanded) R.string.action_collapse else R.string.action_expand
                    ),
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
        }
        if (gamesExpanded) {
            if (installedGames.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.installed_empty),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
            } else {
                items(installedGames, key = { it.id }) { game ->
                    // The row opens the game; the button below it offers the update prompt.
                    Column {
                        InstalledGameRow(game, { onGameClick(game.id) }, { onGameClick(game.id) })
                        // The button appears only once the update check has returned a non-null
                        // UpdateInfo. Every game in this list carries UPDATE_AVAILABLE.
                        if (game.installStatus == InstallStatus.UPDATE_AVAILABLE && gameUpdateInfo != null) {
                            OutlinedButton(
                                onClick = { pendingUpdate = gameUpdateInfo },
                                modifier = Modifier.fillMaxWidth().padding(top = Spacing.xs),
                            ) {
                                // gameUpdateInfo is a delegated property, so the null check above
                                // does not carry into this lambda and a safe call is still needed.
                                // orEmpty turns a null version into an empty string.
                                Text(stringResource(R.string.update_button_prefix, gameUpdateInfo?.newVersion.orEmpty()))
                            }
                        }
                    }
                }
            }
        }

        // Hidden items section
        if (hiddenApps.isNotEmpty() || hiddenGames.isNotEmpty()) {
            // The hidden header shows only when at least one hidden or withdrawn app or game
            // exists.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { hiddenExpanded = !hiddenExpanded }
                        .padding(vertical = Spacing.xs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Apps and games share one header, so the count is their sum; for example, 2
                    // hidden apps and 1 withdrawn game show 3.
                    Text(
                        text = stringResource(R.string.installed_hidden_section, hiddenApps.size + hiddenGames.size),
                        style = MaterialTheme.typography.titleMedium,
                        color = textSecondary
                    )
                    Icon(
                        imageVector = if (hiddenExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = stringResource(
                            if (hiddenExpanded) R.string.action_collapse else R.string.action_expand
                        ),
                        tint = textSecondary
                    )
                }
            }
            if (hiddenExpanded) {
                // The hidden_ prefix keeps these keys apart from the plain ids used by the
                // sections above.
                items(hiddenApps, key = { "hidden_${it.id}" }) { app ->
                    InstalledHiddenAppRow(app)
                }
                items(hiddenGames, key = { "hidden_${it.id}" }) { game ->
                    InstalledHiddenGameRow(game)
                }
            }
        }
    }

    // Show update prompt dialog
    pendingUpdate?.let { updateInfo ->
        UpdatePromptDialog(
            updateInfo = updateInfo,
            onConfirm = {
                // Show progress feedback before download
                if (!updateInProgress) {
                    // The flag is set before the coroutine starts, so a repeated tap on Update
                    // while the download runs does nothing. The prompt stays open because
                    // pendingUpdate is cleared only once a result arrives.
                    updateInProgress = true
                    // Setting this message opens the status dialog at once, so it shows together
                    // with the prompt while the download runs.
                    updateStatusMessage = context.getString(R.string.update_in_progress)
                    // rememberCoroutineScope is cancelled when the screen leaves composition, and
                    // then none of the state updates below take place.
                    coroutineScope.launch {
                        // Every branch resets updateInProgress and closes the prompt, leaving only
                        // the status dialog with the outcome.
                        when (val result = downloadRepository.applyPartialUpdate("demo_account", updateInfo)) {
                            is DownloadResult.Success -> {
                                // On success the message gets the number of segments reported as
                                // applied.
                                updateStatusMessage = context.getString(R.string.update_success, result.totalSegments)
                                updateInProgress = false
                                pendingUpdate = null
                            }
                            is DownloadResult.Failed -> {
                                updateStatusMessage = context.getString(R.string.status_error, result.message, result.errorCode)
                                updateInProgress = false
                                pendingUpdate = null
                            }
                            is DownloadResult.SegmentFailed -> {
                                // The failed segment's index goes into the message text, next to
                                // the error code that the result reports.
                                updateStatusMessage = context.getString(R.string.status_error, "Segment ${result.segmentIndex} failed", result.errorCode)
                                updateInProgress = false
                                pendingUpdate = null
                            }
                            else -> {
                                // Any result other than success, failure or segment failure is
                                // reported as a cancellation.
                                updateStatusMessage = context.getString(R.string.status_error, "Download cancelled", "CANCELLED")
                                updateInProgress = false
                                pendingUpdate = null
                            }
                        }
                    }
                }
            },
            onDismiss = { pendingUpdate = null }
        )
    }

    // Show update status dialog while a status message is set
    updateStatusMessage
        ?.let { statusMsg ->
            AlertDialog(
                onDismissRequest = { updateStatusMessage = null },
                confirmButton = {
                    TextButton(onClick = { updateStatusMessage = null }) {
                        // Closing the dialog clears the message, which is the only way to remove
                        // it once an update has finished.
                        Text(stringResource(R.string.action_close))
                    }
                },
                title = { Text(stringResource(R.string.update_title)) },
                text = { Text(statusMsg) }
            )
        }
}

@Preview(name = "InstalledScreen", showBackground = true)
@Composable
fun InstalledScreenPreview() {
    // The preview uses the light theme and the default viewModel(), so it shows whatever state
    // that view model holds.
    LandaRioHubTheme(darkTheme = false) {
        InstalledScreen(
            onAppClick = { },
            onGameClick = { },
            onActionClick = { }
        )
    }
}

// Row for a hidden or withdrawn app
@Composable
private fun InstalledHiddenAppRow(app: AppItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { }
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.name,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(Spacing.xxs))
            // Display hidden/withdrawn status text
            Text(
                text = stringResource(
                    if (app.isWithdrawn) R.string.hidden_status_withdrawn
                    else R.string.hidden_status_hidden
                ),
                style = MaterialTheme.typography.bodySmall,
                color = if (app.isWithdrawn) statusError else textSecondary
            )
        }
    }
}

@Composable
private fun InstalledHiddenGameRow(game: GameItem) {
    // Same layout as the hidden app row: the name, then a status line that shows withdrawn ahead
    // of hidden.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = game.name,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(Spacing.xxs))
            // Display hidden/withdrawn status text
            Text(
                text = stringResource(
                    if (game.isWithdrawn) R.string.hidden_status_withdrawn
                    else R.string.hidden_status_hidden
                ),
                style = MaterialTheme.typography.bodySmall,
                color = if (game.isWithdrawn) statusError else textSecondary
            )
        }
    }
}

/** Notes that the installed lists are sample data taken from the catalog. */
@Composable
private fun FirstLaunchDisclaimerBanner() {
    Text(
        text = stringResource(R.string.dev_notice_fixture_replace),
        style = MaterialTheme.typography.bodySmall,
        color = textSecondary
    )
}

/** When the catalog was last fetched from the server; nothing before the first fetch. */
@Composable
private fun CatalogCacheFreshnessBanner(viewModel: CatalogViewModel = viewModel()) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    // Read again whenever the catalog state changes, since a load may have fetched anew.
    val fetchedAt = remember(state) { CatalogCache(context).lastFetchedAt() }
    // Only a positive timestamp is shown, so the line is missing until a fetch has recorded one.
    if (fetchedAt > 0L) {
        Text(
            text = stringResource(R.string.format_updated_at, DateFormat.getDateTimeInstance().format(Date(fetchedAt))),
            style = MaterialTheme.typography.labelMedium,
            color = textSecondary
        )
    }
}

/** Shown while the catalog comes from the local cache rather than the server. */
@Composable
private fun CachedDataBanner() {
    Text(
        text = stringResource(R.string.cache_banner_message),
        modifier = Modifier
            .fillMaxWidth()
            .background(statusWarning.copy(alpha = 0.18f))
            .padding(Spacing.sm),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onBackground
    )
}

/** Asks to apply the update from the installed version to the new one. */
@Composable
private fun UpdatePromptDialog(updateInfo: UpdateInfo, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.action_update)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletons.InstalledScreenLambdas.closeButtonText)
        },
        title = ComposableSingletons.InstalledScreenLambdas.updateDialogTitle,
        text = {
            Column {
                // Both version lines are always shown, filled in from the UpdateInfo that
                // pendingUpdate held when the dialog opened.
                Text(stringResource(R.string.update_dialog_current_version, updateInfo.currentVersion))
                Text(stringResource(R.string.update_dialog_new_version, updateInfo.newVersion))
                // A null changelog leaves out the spacer, the label and the text together, so no
                // empty heading appears.
                updateInfo.changelog?.let {
                    Spacer(modifier = Modifier.height(Spacing.xs))
                    Text(stringResource(R.string.update_dialog_changelog_label), style = MaterialTheme.typography.labelLarge)
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}
