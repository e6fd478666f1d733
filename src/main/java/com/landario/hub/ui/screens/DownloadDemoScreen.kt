/*
 * Renders a scrolling demo of the download and install flow: a header, a card showing the raw
 * download and install states, fixed notes, and one card for each hard-coded ReleaseMetadata. One
 * DownloadViewModel holds a single download state and a single install state. The screen therefore
 * remembers which release was started last and passes those states only to that card, while the
 * other cards get Idle. Clicks travel from ReleaseCard through DownloadButton to lambdas bound
 * here, which call startDownload, cancelDownload, installApk or resetStates on the view model.
 * formatBytes turns each release's byte count into its size label.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.download.DownloadPolicy
import com.landario.hub.download.DownloadRepository
import com.landario.hub.download.DownloadState
import com.landario.hub.download.DownloadViewModel
import com.landario.hub.download.InstallManager
import com.landario.hub.download.InstallState
import com.landario.hub.download.ReleaseMetadata
import com.landario.hub.theme.AccentPrimary
import com.landario.hub.theme.BadgeFree
import com.landario.hub.theme.BadgeVip
import com.landario.hub.theme.Surface1
import com.landario.hub.theme.Surface2
import com.landario.hub.theme.Surface3
import com.landario.hub.theme.TextPrimary
import com.landario.hub.theme.TextSecondary
import com.landario.hub.theme.TextTertiary
import com.landario.hub.theme.pillShape
import com.landario.hub.ui.components.DownloadButton

// Demo screen for the download/install flow using mock releases
@Composable
fun DownloadDemoScreen(
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same Context builds both the repository and the install manager that the view model is
    // given.
    val context = LocalContext.current

    val repository = DownloadRepository(context)
    val installManager = InstallManager(context)
    // The factory lambda runs only when no DownloadViewModel is stored yet for the current
    // ViewModelStoreOwner. After that the same instance, and so the same flows, is returned on
    // every recomposition and across configuration changes.
    val viewModel = viewModel { DownloadViewModel(repository, installManager) }

    // Download and install state are single flows on the view model, not one per release. They
    // belong to the release last started here; every other ReleaseCard shows Idle.
    val downloadState by viewModel.downloadState.collectAsState()
    // collectAsState recomposes the screen whenever either flow emits. The new values then reach
    // both the global card and the active release card.
    val installState by viewModel.installState.collectAsState()
    // rememberSaveable keeps the tracked id through configuration changes, so it stays paired with
    // the view model's states, which also survive them. The initial null matches no releaseId, so
    // every card starts out Idle until a download or retry is pressed.
    var activeReleaseId by rememberSaveable { mutableStateOf<String?>(null) }

    // Create mock releases
    val mockReleases = listOf(
        ReleaseMetadata(
            releaseId = "rel_translate_free_v1",
            appId = "app_translate_free",
            packageName = "com.landario.translate.free",
            versionCode = 100,
            versionName = "1.0.0",
            sizeBytes = 5L * 1024 * 1024,
            sha256Hash = "abc123",
            signingCertSha256 = "cert123",
            minSdkVersion = 21,
            supportedAbis = listOf("arm64-v8a", "armeabi-v7a"),
            downloadUrl = "https://mock.cdn/translate_free_1.0.0.apk",
            downloadPolicy = DownloadPolicy(
                requiresEntitlement = true,
            )
        ),
        ReleaseMetadata(
            releaseId = "rel_ocr_premium_v1",
            appId = "app_premium_ocr",
            packageName = "com.landario.ocr.premium",
            versionCode = 200,
            versionName = "2.0.0",
            sizeBytes = 12L * 1024 * 1024,
            sha256Hash = "def456",
            signingCertSha256 = "cert456",
            minSdkVersion = 23,
            supportedAbis = listOf("arm64-v8a"),
            downloadUrl = "https://mock.cdn/ocr_premium_2.0.0.apk",
            downloadPolicy = DownloadPolicy(
                requiresEntitlement = true,
            )
        ),
        ReleaseMetadata(
            releaseId = "rel_reader_v1",
            appId = "app_reader",
            packageName = "com.landario.reader",
            versionCode = 150,
            versionName = "1.5.0",
            sizeBytes = 8L * 1024 * 1024,
            sha256Hash = "ghi789",
            signingCertSha256 = "cert789",
            minSdkVersion = 21,
            supportedAbis = emptyList(),
            downloadUrl = "https://mock.cdn/reader_1.5.0.apk",
            downloadPolicy = DownloadPolicy(
                requiresEntitlement = true,
            )
        )
    )

    // Three fixed items (header, global state, notes) come before one item per release. spacedBy
    // puts 16 dp between items, and contentPadding adds 16 dp above the first item and below the
    // last.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header with back button
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only invokes onBackClick, so leaving the screen is up to the caller.
                Button(
                    onClick = onBackClick,
                    modifier = Modifier.height(40.dp),
                    shape = pillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Surface2,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text("← Back", style = MaterialTheme.typography.labelMedium)
                }

                // The title and subtitle come from string resources, while the back label, card
                // labels and demo notes are literal text.
                Text(
                    text = stringResource(R.string.label_download_install_demo),
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    color = MaterialTheme.colorScheme.onBackground
                )

                Text(
                    text = stringResource(R.string.label_test_h08_flow),
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextSecondary
                )
            }
        }

        // Global state indicator
        item {
            // This card gets the view model's states directly, without the activeReleaseId filter,
            // so it follows whichever release was started last. Reset only calls resetStates and
            // leaves activeReleaseId unchanged. The last started card therefore keeps showing
            // whatever states the reset leaves behind.
            GlobalStateCard(
                downloadState = downloadState,
                installState = installState,
                onResetClick = { viewModel.resetStates() }
            )
        }

        // Demo notes
        item {
            // The notes are static text; no state is read inside this block.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Surface2)
                    .padding(12.dp)
            ) {
                Text(
                    text = "📌 Demo Notes:",
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    color = AccentPrimary
                )
                Text(
                    text = "• This screen demonstrates H08 download & install flow with mock data",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
                Text(
                    text = "• Download managed by WorkManager (Doze/reboot survival)",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
                Text(
                    text = "• Install requires: IsEntitled + IsReleasePublished + SHA-256 verified + file exists",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
                Text(
                    text = "• Installation launched via Package Installer Intent (system UI only)",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
            }
        }

        // Release cards list
        items(mockReleases) { release ->
            val active = release.releaseId == activeReleaseId
            // Each lambda captures this item's release. Download and retry set activeReleaseId
            // before starting, so the card that was clicked receives the view model's states on
            // the next recomposition. Cancel passes appId, not releaseId, and leaves
            // activeReleaseId unchanged. Install reads the screen-level downloadState rather than
            // the filtered one. It acts only when that state is ReadyToInstall, passing its
            // filePath, and does nothing otherwise. Example: after rel_reader_v1 is started, only
            // its card can show ReadyToInstall, and the two other cards show Idle.
            ReleaseCard(
                release = release,
                downloadState = if (active) downloadState else DownloadState.Idle,
                installState = if (active) installState else InstallState.Idle,
                onDownloadClick = { activeReleaseId = release.releaseId; viewModel.startDownload(release, true) },
                onCancelClick = { viewModel.cancelDownload(release.appId) },
                onInstallClick = { (downloadState as? DownloadState.ReadyToInstall)?.let { viewModel.installApk(it.filePath) } },
                onRetryClick = { activeReleaseId = release.releaseId; viewModel.startDownload(release, true) }
            )
        }
    }
}

/**
 * Shows only the runtime type names of both states, plus a button that hands the reset back to the
 * screen.
 */
@Composable
private fun GlobalStateCard(
    downloadState: DownloadState,
    installState: InstallState,
    onResetClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Surface2)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Global State",
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.SemiBold
            ),
            color = AccentPrimary
        )

        // SpaceBetween pushes the download column to the left edge and the install column to the
        // right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = "Download:",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextTertiary
                )
                // ::class.simpleName gives the concrete subclass name, for example "Idle" for
                // DownloadState.Idle. It is null for anonymous classes, which is why "Unknown" is
                // used as the fallback. Any data the state carries, such as a file path, is not
                // shown.
                Text(
                    text = downloadState::class.simpleName ?: "Unknown",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.Medium
                    ),
                    color = TextPrimary
                )
            }

            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = "Install:",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextTertiary
                )
                // Same naming rule as the download label, applied to the install state.
                Text(
                    text = installState::class.simpleName ?: "Unknown",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.Medium
                    ),
                    color = TextPrimary
                )
            }
        }

        // The button fills the card's width. The click goes to onResetClick, because only the
        // screen holds the view model.
        Button(
            onClick = onResetClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Surface3,
                contentColor = TextSecondary
            )
        ) {
            Text("Reset States", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Card for one release. The caller binds every callback to this release, and passes the view
 * model's state only to the card of the release it tracks. Internal, not private, as ReleaseItem
 * (the compiled form of the release list's item) calls it from Java.
 */
@Composable
internal fun ReleaseCard(
    release: ReleaseMetadata,
    downloadState: DownloadState,
    installState: InstallState,
    onDownloadClick: () -> Unit,
    onCancelClick: () -> Unit,
    onInstallClick: () -> Unit,
    onRetryClick: () -> Unit
) {
    // The layout is the same for every release. Only the two states passed in differ between the
    // active card and the others.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Surface1)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // App header
        Text(
            text = release.appId,
            style = MaterialTheme.typography.titleMedium.copy(
                fontWeight = FontWeight.Bold
            ),
            color = MaterialTheme.colorScheme.onBackground
        )

        // Release info row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The left column shows the version name and the size formatted by formatBytes.
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = "Version: ${release.versionName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
                Text(
                    text = "Size: ${formatBytes(release.sizeBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
            }
            // End alignment right-aligns the SDK line and the badge under each other.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = "Min SDK: ${release.minSdkVersion}",
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary
                )
                // The badge text and its color are both chosen from requiresEntitlement. All three
                // releases on this screen set it to true, so each of their cards shows "VIP
                // Required" in BadgeVip.
                Text(
                    text = if (release.downloadPolicy.requiresEntitlement) "VIP Required" else "Free",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (release.downloadPolicy.requiresEntitlement) BadgeVip else BadgeFree
                )
            }
        }

        // Download button with state
        DownloadButton(
            downloadState = downloadState,
            installState = installState,
            onDownloadClick = onDownloadClick,
            onCancelClick = onCancelClick,
            onInstallClick = onInstallClick,
            onRetryClick = onRetryClick
        )
    }
}

/**
 * Format bytes to human-readable size
 */
private fun formatBytes(bytes: Long): String {
    // Picks the first unit whose upper bound the value is below, using whole-number division.
    // Results are truncated rather than rounded and carry no decimals.
    return when {
        // Anything under 1024 prints as plain bytes, including zero and negative values, which
        // print as "0 B" or "-5 B".
        bytes < 1024 -> "$bytes B"
        // Example: 1536 bytes gives 1536 / 1024 = 1, so the label reads "1 KB" and the half
        // kilobyte is dropped.
        bytes < 1024L * 1024 -> "${bytes / 1024} KB"
        // Example: 5L * 1024 * 1024 = 5242880 is at least 1048576 and below 1073741824, so 5242880
        // / 1048576 = 5 and the label is "5 MB". The 12 MB and 8 MB releases format the same way.
        // Values of 1 GiB and above fall through to whole gigabytes.
        bytes < 1024L * 1024 * 1024 -> "${bytes / (1024L * 1024)} MB"
        else -> "${bytes / (1024L * 1024 * 1024)} GB"
    }
}
