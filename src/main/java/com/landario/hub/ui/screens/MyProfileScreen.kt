/*
 * Builds the "my profile" screen as one scrolling list of sections: profile header, VIP status,
 * owned modules, permission history, data management, a download-demo entry and a logout button.
 * MyProfileScreen collects five state flows from MyProfileViewModel, starts four loads once it
 * enters composition, and recomposes each section whenever its flow emits a new value. Every
 * section turns its sealed Loading/Loaded/Error state into content through the private helpers,
 * which share a 12dp rounded Surface2 card look. Logout runs in two steps: the button only opens a
 * confirmation dialog, and confirming hands the work to the view model together with the caller's
 * onLoggedOut callback.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.landario.hub.R
import com.landario.hub.theme.PillShape
import com.landario.hub.theme.StatusError
import com.landario.hub.theme.StatusSuccess
import com.landario.hub.theme.Surface2
import com.landario.hub.theme.Surface3
import com.landario.hub.theme.TextSecondary
import com.landario.hub.theme.TextTertiary
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.ui.components.DemoHistoryList
import com.landario.hub.ui.components.DiskManagementSection
import com.landario.hub.ui.components.LoadingShimmer
import com.landario.hub.ui.components.LogoutDialog
import com.landario.hub.ui.components.ModuleOwnedList
import com.landario.hub.ui.components.StatusBadge
import com.landario.hub.ui.components.VipStatusCard
import com.landario.hub.ui.viewmodel.GrantHistoryUiState
import com.landario.hub.ui.viewmodel.MyProfileViewModel
import com.landario.hub.ui.viewmodel.OwnedModulesUiState
import com.landario.hub.ui.viewmodel.ProfileState
import com.landario.hub.ui.viewmodel.VipStatusUiState

/**
 * My Profile screen.
 *
 * Sections:
 * 1. Profile info (name, email, role, state badge)
 * 2. VIP status card
 * 3. Owned modules list
 * 4. Permission history
 * 5. Data management: disk usage + clear cache
 * 6. Logout with confirmation dialog
 */
@Composable
fun MyProfileScreen(
    onNavigateToInstalled: () -> Unit = {},
    onLoggedOut: () -> Unit = {},
    onDownloadDemoClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: MyProfileViewModel = viewModel(),
) {
    // Each collectAsState turns a view model flow into Compose state, so an emission recomposes
    // only the readers of that value; the `by` delegation means reads below go through the
    // delegate and cannot be smart cast directly.
    val profileState by viewModel.profile.collectAsState()
    val vipStatus by viewModel.vipStatus.collectAsState()
    val ownedModules by viewModel.ownedModules.collectAsState()
    val grantHistory by viewModel.grantHistory.collectAsState()
    val diskInfo by viewModel.diskInfo.collectAsState()

    // Local UI flag held with remember, so it lasts across recompositions; it decides whether the
    // dialog at the end of this function is composed.
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Load data on first composition
    LaunchedEffect(Unit) {
        // The Unit key keeps this effect from running again on recomposition, so the loads start
        // once each time the screen enters composition; vipStatus gets no load call here and is
        // only collected above.
        viewModel.loadProfile()
        viewModel.loadOwnedModules()
        viewModel.loadGrantHistory()
        viewModel.loadDiskInfo()
    }

    // Horizontal padding sits on the modifier after background, so the background still fills the
    // whole width while items are inset; vertical space comes from contentPadding, so items can
    // scroll through it, and spacedBy puts 16dp between items.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Title
        item { Text("Hồ sơ của tôi", style = MaterialTheme.typography.headlineMedium) }

        // 1. Profile header card
        item {
            // The label and card are two children of the same lazy item, so they scroll as one
            // unit and the 16dp list spacing falls only between sections.
            SectionLabel(text = stringResource(R.string.section_profile))
            ProfileHeaderCard(profileState)
        }

        // 2. VIP Status Card
        item {
            SectionLabel(text = stringResource(R.string.section_vip_status))
            // Copying the delegated state into vs lets the when branches smart cast it, for
            // example to read vs.state in the Loaded branch.
            when (val vs = vipStatus) {
                is VipStatusUiState.Loading -> LoadingBox()
                is VipStatusUiState.Loaded -> VipStatusCard(state = vs.state)
                is VipStatusUiState.Error -> ErrorBox(stringResource(R.string.error_loading_vip_status))
            }
        }

        // 3. Owned Modules List
        item {
            // The count is the list size only in the Loaded state; while loading or after an error
            // the header shows "(0)". With three modules loaded it reads "label (3)".
            SectionLabelWithCount(
                label = stringResource(R.string.section_owned_modules),
                count = (ownedModules as? OwnedModulesUiState.Loaded)?.modules?.size ?: 0,
            )
            // Same copy-then-match pattern as the VIP section, so ms.modules can be read once ms
            // is known to be Loaded.
            when (val ms = ownedModules) {
                is OwnedModulesUiState.Loading -> LoadingBox()
                is OwnedModulesUiState.Loaded -> ModuleOwnedList(ms.modules)
                is OwnedModulesUiState.Error -> ErrorBox(stringResource(R.string.error_loading_modules))
            }
        }

        // 4. Permission History
        item {
            // The count follows the same rule as the modules header: events.size when Loaded,
            // otherwise 0.
            SectionLabelWithCount(
                label = stringResource(R.string.section_permission_history),
                count = (grantHistory as? GrantHistoryUiState.Loaded)?.events?.size ?: 0,
            )
            // Loaded history is handed to DemoHistoryList as its event list; Loading and Error
            // reuse the shared placeholder boxes.
            when (val gs = grantHistory) {
                is GrantHistoryUiState.Loading -> LoadingBox()
                is GrantHistoryUiState.Loaded -> DemoHistoryList(events = gs.events)
                is GrantHistoryUiState.Error -> ErrorBox(stringResource(R.string.error_loading_history))
            }
        }

        // 5. Data Management
        item {
            SectionLabel(text = stringResource(R.string.section_data_management))
            // Clearing the cache is delegated to the view model, which owns diskInfo, so any
            // updated figures come back through the collected flow; viewing installed items is
            // passed straight through to the caller's navigation callback.
            DiskManagementSection(diskInfo = diskInfo, onClearCache = { viewModel.clearCache() }, onViewInstalled = onNavigateToInstalled)
            // A small 4dp gap separates the hint text from the disk section inside the same item.
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.data_management_hint),
                color = TextTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Download demo
        item { ProfileMenuItem("⬇", stringResource(R.string.action_download_demo), stringResource(R.string.label_download_install_demo_subtitle), onClick = onDownloadDemoClick) }

        // 6. Logout button
        item {
            // Adds 8dp above the button on top of the list's 16dp item spacing, to set logout
            // apart from the other entries.
            Spacer(modifier = Modifier.height(8.dp))
            // The button itself only raises the dialog flag; nothing is logged out until the
            // dialog is confirmed.
            Button(
                onClick = { showLogoutDialog = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = PillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = StatusError.copy(alpha = 0.2f),
                    contentColor = StatusError,
                ),
            ) {
                // The container uses StatusError at 20% alpha while the label uses it at full
                // strength, so the text stays readable against the tinted pill.
                Text(stringResource(R.string.logout_button))
            }
        }
    }

    // Logout confirmation dialog
    if (showLogoutDialog) {
        // onConfirm clears the flag first, so the dialog closes at once; onLoggedOut is passed
        // into logout as a callback, so navigation happens only when the view model calls it.
        LogoutDialog(
            onConfirm = {
                showLogoutDialog = false
                viewModel.logout { onLoggedOut() }
            },
            onDismiss = { showLogoutDialog = false },
        )
    }
}

/**
 * Section title with an 8dp bottom gap; it uses the same style as the label text in
 * SectionLabelWithCount, so both header kinds look alike.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Puts the count, wrapped in parentheses, in smaller tertiary text 6dp after the label, vertically
 * centred so the two font sizes line up.
 */
@Composable
private fun SectionLabelWithCount(label: String, count: Int) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.padding(bottom = 8.dp),
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            text = "($count)",
            color = TextTertiary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ProfileHeaderCard(profileState: ProfileState) {
    // Clipping before background rounds the Surface2 fill, and padding last insets the content
    // 16dp inside it; this is the same card treatment as LoadingBox and ErrorBox.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Surface2)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        when (profileState) {
            is ProfileState.Loading -> {
                // The 80dp spinner area matches LoadingBox's height, so the header card keeps a
                // similar size to the other placeholders while loading.
                Box(
                    modifier = Modifier.fillMaxWidth().height(80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is ProfileState.Loaded -> {
                // The avatar is a fixed 64dp Surface3 box with a centred emoji; no image is
                // loaded.
                Column {
                    // Avatar placeholder
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(50f))
                            .background(Surface3),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "👤",
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))

                    // Display name
                    val displayName = profileState.account.displayName
                        ?: stringResource(R.string.profile_display_name_default)
                    // If the account has no display name, the localized default name is shown
                    // instead.
                    Text(
                        text = displayName,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(modifier = Modifier.height(8.dp))

                    // Email + state badge
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = profileState.account.email,
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The badge depends on an exact, case-sensitive match with "VERIFIED"; any
                        // other state value, including null or lowercase, shows the unverified
                        // badge in StatusError.
                        if (profileState.account.state == "VERIFIED") {
                            StatusBadge(text = stringResource(R.string.badge_verified), color = StatusSuccess)
                        } else {
                            StatusBadge(text = stringResource(R.string.badge_unverified), color = StatusError)
                        }
                    }
                    // The role line below is a formatted string resource with account.role as its
                    // argument, shown in the smallest tertiary style.
                    Spacer(modifier = Modifier.height(4.dp))

                    // Role
                    Text(
                        text = stringResource(R.string.profile_role_label, profileState.account.role),
                        color = TextTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            is ProfileState.Error -> {
                // The error text is a formatted resource that takes failure.name, so the message
                // includes the failure's name.
                Text(
                    text = stringResource(R.string.error_loading_profile, profileState.failure.name),
                    color = StatusError,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun LoadingBox() {
    // Height is 80dp with 16dp vertical padding, which leaves 80 − 2 × 16 = 48dp inside; that
    // matches the shimmer's single 48dp line, so the placeholder fills the box exactly.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Surface2)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        LoadingShimmer(
            modifier = Modifier.fillMaxWidth(),
            lines = 1,
            lineHeight = 48.dp,
        )
    }
}

@Composable
private fun ErrorBox(message: String) {
    // Same shape, fill and padding as LoadingBox but with no fixed height, so the box grows to fit
    // the message.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Surface2)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text = message, color = StatusError, style = MaterialTheme.typography.bodyMedium)
    }
}

// ── Preview ──────────────────────────────────────────────────────────────────

@Preview(name = "My Profile Screen", showBackground = true)
@Composable
fun MyProfileScreenPreview() {
    LandaRioHubTheme {
    }
}
