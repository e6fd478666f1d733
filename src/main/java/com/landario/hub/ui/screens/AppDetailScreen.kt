/*
 * Shows the detail page for one catalog app, found by id in the state that the catalog view model
 * exposes, and falls back to a loading or not-found view until a matching app exists. Once found,
 * the app feeds a LazyColumn of items: a back button, an initials tile, the title with badges and
 * metadata, an action card, and a trailing note item. The action card turns capabilityState, a
 * remembered installed check and installStatus into one decision that sets both the button colour
 * and its label. A click then goes through HubChildLauncher by one of three routes: a content URI
 * launch, a plain package launch, or the Play Store. The preview wraps the screen in the app
 * theme.
 */
package com.landario.hub.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.data.model.ItemCapabilityState
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.badgeFree
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusInfo
import com.landario.hub.theme.statusWarning
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.components.LoadingState
import com.landario.hub.ui.components.NotFoundState
import com.landario.hub.ui.components.StatusBadge
import com.landario.hub.ui.viewmodel.CatalogUiState
import com.landario.hub.ui.viewmodel.CatalogViewModel
import com.landario.hub.util.HubChildLauncher

/**
 * Chi tiết ứng dụng.
 *
 * Hiển thị install status, package/version,
 * generic capability note. CTA hoàn toàn generic.
 *
 * CTA: button hiển thị install state + action mở / cập nhật / cài đặt ứng dụng.
 */
@Composable
fun AppDetailScreen(
    appId: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CatalogViewModel = viewModel()
) {
    // Collecting the flow as state makes the screen recompose whenever the catalog state changes,
    // so a Loading state that later becomes Ready swaps the placeholder for the detail list
    // without any other trigger.
    val uiState by viewModel.state.collectAsState()
    // An app is only found when the state is Ready, and find returns the first entry whose id
    // matches. In every other state, app is null.
    val app = (uiState as? CatalogUiState.Ready)?.apps?.find { it.id == appId }

    if (app == null) {
        when {
            // Initial and Loading both mean the catalog may still arrive, so they show a spinner.
            // Every other state, including Ready without a match, falls to the not-found branch.
            // For example, Ready with no entry "p1" and appId "p1" shows the not-found view.
            uiState is CatalogUiState.Loading || uiState == CatalogUiState.Initial -> {
                Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LoadingState()
                }
            }
            else -> {
                Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The not-found action reuses onBackClick, so the only way out of this view is
                    // the caller's back handling.
                    NotFoundState(
                        message = stringResource(R.string.label_app_not_in_catalog),
                        onActionClick = onBackClick
                    )
                }
            }
        }
        // Returning here lets every use of app below rely on Kotlin's smart cast to a non-null
        // value.
        return
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The back button is the first item of the list, so it scrolls away with the content
        // rather than staying pinned.
        item {
            Button(
                onClick = onBackClick,
                modifier = Modifier.height(40.dp),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = surface2,
                    contentColor = MaterialTheme.colorScheme.onSurface
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) { backButtonContent() }
        }
        item {
            // App icon placeholder (avatar style)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(surface3),
                contentAlignment = Alignment.Center
            ) {
                // take(2) keeps the first two characters, so "Landa" becomes "La". A one-character
                // name shows whole, and an empty name gives an empty tile.
                Text(
                    text = app.name.take(2),
                    style = MaterialTheme.typography.displayLarge,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        item {
            Column {
                // The heading semantics lets accessibility services jump to the app name as a
                // heading.
                Text(
                    text = app.name,
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.semantics { heading() }
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Status badges
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The free and VIP badges are checked separately, so an app flagged as both
                    // shows both badges.
                    if (app.isFree) {
                        StatusBadge(text = stringResource(R.string.state_free), color = badgeFree)
                    }
                    if (app.isVip) {
                        StatusBadge(text = stringResource(R.string.state_vip), color = badgeVip)
                    }
                    // The "has VIP features" badge is hidden when isVip is true, so an app with
                    // isVip and hasVipFeatures shows only the VIP badge.
                    if (app.hasVipFeatures && !app.isVip) {
                        StatusBadge(text = stringResource(R.string.state_has_vip_features), color = badgeVip.copy(alpha = 0.8f))
                    }
                    // This "App" label is a literal rather than a string resource, so it is not
                    // translated with the other badges.
                    StatusBadge(text = "App", color = statusInfo)
                    // Only the unsupported and incompatible states add a warning badge. All other
                    // capability states, RESOLVED among them, add nothing here.
                    when (app.capabilityState) {
                        ItemCapabilityState.UNSUPPORTED_CAPABILITY -> {
                            StatusBadge(text = stringResource(R.string.error_unsupported_capability), color = statusWarning)
                        }
                        ItemCapabilityState.INCOMPATIBLE_VERSION -> {
                            StatusBadge(text = stringResource(R.string.label_incompatible), color = statusWarning)
                        }
                        else -> {}
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = app.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )

                // Capability reason
                if (!app.capabilityReason.isNullOrBlank()) {
                    // The warning line only appears when capabilityReason is neither null nor
                    // blank, which also keeps "⚠️ null" from being shown.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "⚠️ ${app.capabilityReason}",
                        style = MaterialTheme.typography.bodySmall,
                        color = statusWarning
                    )
                }

                // Package metadata
                if (app.packageName.isNotBlank()) {
                    // Version is shown under the same packageName check and is not checked itself,
                    // so a blank version still prints "Version: ".
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Package: ${app.packageName}",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary.copy(alpha = 0.7f)
                    )
                    Text(
                        text = "Version: ${app.version}",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary.copy(alpha = 0.7f)
                    )
                }
            }
        }

        // CTA block — generic
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(surface2)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    Text(
                        text = stringResource(R.string.game_features_title),
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.semantics { heading() }
                    )
                    Spacer(modifier = Modifier.height(12.dp))

                    // Mô tả đơn giản theo loại ứng dụng
                    if (app.isFree) {
                        // Only the first true flag in the order free, VIP, freemium picks the
                        // description, so a free app that also has isVip gets the free text. If no
                        // flag is set, no description is shown.
                        Text(
                            text = stringResource(R.string.label_app_meta_desc_free),
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                    } else if (app.isVip) {
                        Text(
                            text = stringResource(R.string.label_app_meta_desc_vip),
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                    } else if (app.hasVipFeatures) {
                        Text(
                            text = stringResource(R.string.label_app_meta_desc_freemium),
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Launch-or-install CTA.
                    val actionable = app.capabilityState == ItemCapabilityState.RESOLVED
                    // The context and coroutine scope are read here, during composition, because
                    // the click lambda below cannot call composable APIs such as LocalContext.
                    val context = LocalContext.current
                    val scope = rememberCoroutineScope()
                    // The installed check is remembered with packageName as its key, so it runs
                    // once per package. It is not redone on later recompositions, such as after
                    // returning from the store. A blank package is treated as not installed
                    // without asking HubChildLauncher.
                    var installed by remember(app.packageName) {
                        mutableStateOf(app.packageName.isNotBlank() && HubChildLauncher.isInstalled(context, app.packageName))
                    }
                    // The colour follows a priority order: not actionable, then installed, then
                    // update available, then the primary colour. An installed app therefore shows
                    // accentPrimary even when its status is UPDATE_AVAILABLE.
                    val accent = when {
                        !actionable -> surface3
                        installed -> accentPrimary
                        app.installStatus == InstallStatus.UPDATE_AVAILABLE -> statusWarning
                        else -> MaterialTheme.colorScheme.primary
                    }
                    // The click branches mirror that priority. A content URI launch needs
                    // installed plus a non-blank contentId and releaseId. Installed without both
                    // ids uses a plain package launch. Not installed with a package name goes to
                    // the Play Store. A blank package name does nothing.
                    Button(
                        onClick = {
                            if (actionable) {
                                // Prefer content URI launch when we have content scope
                                if (installed && !app.contentId.isNullOrBlank() && !app.releaseId.isNullOrBlank()) {
                                    // On Failure, a package-only launch is attempted, and its result
                                    // is not checked.
                                    HubChildLauncher.launchWithContentUri(
                                        context = context, packageName = app.packageName,
                                        contentId = app.contentId, releaseId = app.releaseId,
                                        scope = "content", coroutineScope = scope
                                    ) { result ->
                                        when (result) {
                                            is HubChildLauncher.LaunchResult.Success -> { }
                                            is HubChildLauncher.LaunchResult.Failure -> {
                                                // Fallback to package-only launch
                                                HubChildLauncher.launch(context, app.packageName)
                                            }
                                        }
                                    }
                                } else if (installed && app.packageName.isNotBlank()) {
                                    // launch returns a Boolean. When it reports false, the Play
                                    // Store page for the same package opens instead, so an
                                    // installed app that cannot start still gives the user
                                    // somewhere to go.
                                    val launched = HubChildLauncher.launch(context, app.packageName)
                                    if (!launched) {
                                        HubChildLauncher.openPlayStore(context, app.packageName)
                                    }
                                } else if (app.packageName.isNotBlank()) {
                                    // This branch only runs when installed is already false.
                                    val opened = HubChildLauncher.openPlayStore(context, app.packageName)
                                    if (opened) installed = false
                                }
                            }
                        },
                        enabled = actionable,
                        shape = pillShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accent,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        modifier = Modifier.fillMaxWidth().height(48.dp)
                    ) {
                        // The label follows the same order as the accent colour, so colour and
                        // text always agree. For example, an actionable, not-installed app with
                        // UPDATE_AVAILABLE gets statusWarning and the update label, while an
                        // installed one gets the play label.
                        val cta = when {
                            !actionable -> stringResource(R.string.label_unavailable)
                            installed -> "▶ " + stringResource(R.string.action_play)
                            app.installStatus == InstallStatus.UPDATE_AVAILABLE -> stringResource(R.string.action_update)
                            else -> stringResource(R.string.action_install)
                        }
                        Text(cta, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }

        // The note is the last item of the list, so it only comes into view after the action card
        // has scrolled in.
        item { demoNoteItem() }
    }
}

// ── Preview ────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFF0E1118)
@Composable
fun AppDetailScreenPreview() {
    // The preview builds the default view model and asks for "p1", so it shows a spinner, the
    // not-found view or the details, depending on what that view model holds when the preview
    // renders.
    LandaRioHubTheme {
        AppDetailScreen(
            appId = "p1",
            onBackClick = {}
        )
    }
}
