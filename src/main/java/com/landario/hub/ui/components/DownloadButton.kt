/*
 * Renders a download-and-install status card as a single Compose column whose contents depend on
 * two state values. `DownloadButton` picks one private sub-composable from the download state, and
 * looks at the install state only once the download is ready to install. Every user action goes
 * back out through the callbacks passed in, so the card holds no state of its own apart from the
 * animated progress value. The error views turn typed errors into string resources through the two
 * translate functions and then fill in any format argument. `formatBytes` renders byte counts for
 * the progress view.
 */
package com.landario.hub.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.download.DenialReason
import com.landario.hub.download.DownloadError
import com.landario.hub.download.DownloadState
import com.landario.hub.download.InstallError
import com.landario.hub.download.InstallState
import com.landario.hub.download.IntegrityFailure
import com.landario.hub.theme.accentPrimary
import com.landario.hub.theme.accentSecondary
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.surface0
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary
import com.landario.hub.theme.textTertiary

/**
 * DownloadButton — state machine dispatcher
 *
 * Button states map directly to [DownloadState] + [InstallState]:
 *
 * | DownloadState                | InstallState             | UI                            |
 * |------------------------------|--------------------------|-------------------------------|
 * | Idle                         |                          | Download button               |
 * | CheckingPermissions          |                          | Disabled button               |
 * | Downloading                  |                          | Progress bar + % + Cancel     |
 * | Verifying                    |                          | Disabled button               |
 * | ReadyToInstall               | Idle                     | Install button                |
 * | ReadyToInstall               | RequestingPermission     | Disabled button               |
 * | ReadyToInstall               | Installing               | Disabled button               |
 * | ReadyToInstall               | Success                  | ✓ + success message           |
 * | ReadyToInstall               | Failed                   | Error message + retry button  |
 * | Error                        |                          | Error message + retry button  |
 *
 * @param downloadState Current download state.
 * @param installState Current installation state.
 * @param onDownloadClick Callback when the download button is tapped.
 * @param onCancelClick Callback when the cancel button is tapped.
 * @param onInstallClick Callback when the install button is tapped.
 * @param onRetryClick Callback when the retry button is tapped.
 */
@Composable
fun DownloadButton(
    downloadState: DownloadState,
    installState: InstallState,
    onDownloadClick: () -> Unit,
    onCancelClick: () -> Unit,
    onInstallClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier order matters here: `clip` comes before `background`, so the background is
    // drawn with rounded corners. Padding is applied last, so it insets the content while the
    // background still fills the padded area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface2)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // `installState` is ignored in every branch except `ReadyToInstall`. An install-side state
        // passed alongside `Idle`, `Downloading` or `Error` therefore has no visible effect, and
        // callers can leave it at its idle value while the download runs.
        when (downloadState) {
            is DownloadState.Idle -> {
                // Phase 1: Idle
                IdleButton(onClick = onDownloadClick)
            }

            is DownloadState.CheckingPermissions -> {
                // Phase 1: Checking
                CheckingButton()
            }

            is DownloadState.Downloading -> {
                // Phase 1: Downloading — progress bar + Cancel button
                DownloadingProgress(
                    bytesDownloaded = downloadState.bytesDownloaded,
                    totalBytes = downloadState.totalBytes,
                    canCancel = downloadState.canCancel,
                    onCancelClick = onCancelClick,
                )
            }

            is DownloadState.Verifying -> {
                // Phase 1: Verifying
                VerifyingButton()
            }

            is DownloadState.ReadyToInstall -> {
                // Phase 1 complete — now handle Phase 2 (Install state)
                when (installState) {
                    is InstallState.Idle -> {
                        // Ready to install
                        ReadyToInstallButton(onClick = onInstallClick)
                    }

                    is InstallState.RequestingPermission -> {
                        // Same loading state as installing while permission is requested
                        InstallingButton()
                    }

                    is InstallState.Installing -> {
                        // Phase 2: Installing
                        InstallingButton()
                    }

                    is InstallState.Success -> {
                        // Phase 2: Success
                        SuccessState(packageName = installState.packageName)
                    }

                    is InstallState.Failed -> {
                        // Phase 2: Failed — error state with retry
                        InstallFailedState(
                            error = installState.error,
                            onRetryClick = onRetryClick,
                        )
                    }
                }
            }

            is DownloadState.Error -> {
                // Download phase failed — error state with retry
                DownloadErrorState(
                    error = downloadState.error,
                    onRetryClick = onRetryClick,
                )
            }
        }
    }
}

// =============================================================================
// Sub-components
// =============================================================================

/**
 * Idle button: starts the download
 */
@Composable
private fun IdleButton(
    onClick: () -> Unit,
) {
    // This is the only enabled action in the idle phase. It is full width and 48dp tall, filled
    // with `accentPrimary`, which visually pairs it with the progress colour that follows.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = pillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = accentPrimary,
            contentColor = surface0,
        ),
    ) {
        Text(
            text = stringResource(R.string.btn_download),
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Checking permissions button (disabled)
 */
@Composable
private fun CheckingButton() {
    // The button is disabled, so the empty click lambda never fires. It exists only because
    // `Button` requires an `onClick`, and the label alone tells the user why nothing can be
    // tapped.
    Button(
        onClick = { /* No-op while checking */ },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = pillShape,
        enabled = false,
        colors = ButtonDefaults.buttonColors(
            containerColor = surface3,
            contentColor = textSecondary,
        ),
    ) {
        Text(
            text = stringResource(R.string.label_download_checking_permissions),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Downloading state: progress bar + percentage + Cancel button
 */
@Composable
private fun DownloadingProgress(
    bytesDownloaded: Long,
    totalBytes: Long,
    canCancel: Boolean,
    onCancelClick: () -> Unit,
) {
    // This is a plain ratio of bytes received to total bytes. For example, 3,145,728 of 10,485,760
    // gives 0.3. When `totalBytes` is zero or negative the progress stays at 0, which avoids a
    // float division by zero that would otherwise give NaN or Infinity.
    val progress = if (totalBytes > 0) {
        bytesDownloaded.toFloat() / totalBytes.toFloat()
    } else {
        0f
    }

    // Each new `progress` value becomes a fresh animation target, so the bar eases between
    // download updates instead of jumping. Only the bar uses this animated value. The percentage
    // text reads the raw `progress`, so the number can run slightly ahead of the bar.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        label = "download_progress",
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Progress row: label + percentage
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.download_in_progress),
                style = MaterialTheme.typography.labelMedium,
                color = textSecondary,
            )
            // `toInt` truncates toward zero, so a progress of 0.376 shows as 37% and 0.999 shows
            // as 99%. The text reaches 100% only when `bytesDownloaded` equals `totalBytes`.
            Text(
                text = "${(progress * 100).toInt()}%",
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = accentPrimary,
            )
        }

        // Progress bar
        LinearProgressIndicator(
            progress = animatedProgress,
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(pillShape),
            color = accentPrimary,
            trackColor = surface3,
        )

        // Download info + Cancel button row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both sides go through `formatBytes`, which rounds down. With 3,145,728 of 10,485,760
            // bytes this reads "3 MB / 10 MB", and an unknown total of 0 reads "0 B".
            Text(
                text = "${formatBytes(bytesDownloaded)} / ${formatBytes(totalBytes)}",
                style = MaterialTheme.typography.bodySmall,
                color = textTertiary,
            )

            // The Cancel button is drawn only while the state allows cancelling. When it is
            // absent, the row holds just the size text, still placed at the start by
            // `SpaceBetween`.
            if (canCancel) {
                OutlinedButton(
                    onClick = onCancelClick,
                    modifier = Modifier.height(32.dp),
                    shape = pillShape,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    Text(
                        text = stringResource(R.string.btn_cancel),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Verifying state button (disabled)
 */
@Composable
private fun VerifyingButton() {
    // This is the same disabled look as the permission check, with a different label. Nothing can
    // be triggered while the downloaded file is being checked.
    Button(
        onClick = { /* No-op while verifying */ },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = pillShape,
        enabled = false,
        colors = ButtonDefaults.buttonColors(
            containerColor = surface3,
            contentColor = textSecondary,
        ),
    ) {
        Text(
            text = stringResource(R.string.download_verifying),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Ready to install button (primary action)
 */
@Composable
private fun ReadyToInstallButton(
    onClick: () -> Unit,
) {
    // This is the second enabled primary action. It uses `accentSecondary` so the install step
    // looks different from the download step it replaces in the same place.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = pillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = accentSecondary,
            contentColor = surface0,
        ),
    ) {
        Text(
            text = stringResource(R.string.btn_install_app),
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Installing state button (disabled)
 */
@Composable
private fun InstallingButton() {
    // This is shared by both `RequestingPermission` and `Installing`, so the user sees one
    // continuous "installing" state from the install tap until success or failure.
    Button(
        onClick = { /* No-op while installing */ },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = pillShape,
        enabled = false,
        colors = ButtonDefaults.buttonColors(
            containerColor = surface3,
            contentColor = textSecondary,
        ),
    ) {
        Text(
            text = stringResource(R.string.install_progress),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Success state: ✓ + success message
 */
@Composable
private fun SuccessState(
    packageName: String,
) {
    // The content is centred horizontally, unlike the start-aligned error and progress views. It
    // has no buttons, so the success state offers no further action from this card.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Green checkmark
        Text(
            text = "✓",
            style = MaterialTheme.typography.displaySmall,
            color = statusSuccess,
        )

        Text(
            text = stringResource(R.string.install_success),
            style = MaterialTheme.typography.labelLarge.copy(
                fontWeight = FontWeight.SemiBold,
            ),
            color = statusSuccess,
        )
    }
}

/**
 * Error state from installation failure: error message + retry button
 */
@Composable
private fun InstallFailedState(
    error: InstallError,
    onRetryClick: () -> Unit,
) {
    // The resource id is chosen first, and then the format arguments are chosen by error subtype.
    // Only `PackageError` and `UnknownError` pass their `message` text, so their string resources
    // must contain a placeholder. Every other subtype is formatted with no argument.
    val errorMessageRes = translateInstallError(error)
    val errorMessage = when (error) {
        is InstallError.PackageError -> stringResource(errorMessageRes, error.message)
        is InstallError.UnknownError -> stringResource(errorMessageRes, error.message)
        else -> stringResource(errorMessageRes)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Error header with warning icon
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "⚠",
                style = MaterialTheme.typography.titleMedium,
                color = statusError,
            )
            Text(
                text = stringResource(R.string.label_install_failed_title),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = statusError,
            )
        }

        // Error message
        Text(
            text = errorMessage,
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary,
        )

        // Retry button — secondary style; opens settings when permission was denied
        OutlinedButton(
            onClick = onRetryClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = pillShape,
        ) {
            // `PermissionDenied` relabels the button to "open settings", but it still calls the
            // same `onRetryClick`. The caller has to inspect the install state itself to decide
            // whether to open settings or retry.
            Text(
                text = if (error is InstallError.PermissionDenied) {
                    stringResource(R.string.label_open_settings)
                } else {
                    stringResource(R.string.action_retry)
                },
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Download error state: error message + retry button
 */
@Composable
private fun DownloadErrorState(
    error: DownloadError,
    onRetryClick: () -> Unit,
) {
    // The pair carries the resource id and an optional number. A null second value means the
    // message takes either no number or, for `UnknownError`, a text argument.
    val (errorMessageRes, formatArg) = translateDownloadError(error)
    // The branch order decides how the number is formatted. A storage error passes a Float, so
    // `requiredMB` 250 arrives as 250.0 and its resource placeholder must accept a floating value.
    // Every other non-null argument is truncated to an Int: a server code of 503 becomes 503.0f
    // and then 503. A rate-limit value, whatever its fraction, also loses everything after the
    // point.
    val errorMessage = when {
        formatArg != null && error is DownloadError.StorageError -> stringResource(errorMessageRes, formatArg)
        formatArg != null && error is DownloadError.ServerError -> stringResource(errorMessageRes, formatArg.toInt())
        formatArg != null -> stringResource(errorMessageRes, formatArg.toInt())
        // This branch is reached only when `formatArg` is null. `UnknownError` always maps to a
        // null argument, so its `message` is the sole format argument for its resource.
        error is DownloadError.UnknownError -> stringResource(errorMessageRes, error.message)
        else -> stringResource(errorMessageRes)
    }

    // The layout mirrors the install-failure view: a warning header, the message, then a
    // full-width outlined button 40dp tall. Unlike the install-failure view, the label is always
    // "retry".
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Error header with warning icon
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "⚠",
                style = MaterialTheme.typography.titleMedium,
                color = statusError,
            )
            Text(
                text = stringResource(R.string.label_download_error_title),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = statusError,
            )
        }

        // Error message
        Text(
            text = errorMessage,
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary,
        )

        // Retry button — secondary style
        OutlinedButton(
            onClick = onRetryClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = pillShape,
        ) {
            Text(
                text = stringResource(R.string.action_retry),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Translate [DownloadError] to string resource ID and optional format argument.
 *
 * @return Pair of (stringResId, formatArg) or (stringResId, null)
 */
private fun translateDownloadError(error: DownloadError): Pair<Int, Float?> = when (error) {
    is DownloadError.NetworkError ->
        R.string.download_error_network to null
    is DownloadError.StorageError ->
        R.string.download_error_storage to error.requiredMB.toFloat()
    is DownloadError.IntegrityError -> when (error.failure) {
        // Size, hash and general corruption failures all show the same file-corrupted message.
        // Only package name, signature, minimum SDK and ABI failures get their own text, so the
        // user cannot tell the first three apart.
        IntegrityFailure.SIZE_MISMATCH ->
            R.string.label_error_file_corrupted to null
        IntegrityFailure.HASH_MISMATCH ->
            R.string.label_error_file_corrupted to null
        IntegrityFailure.PACKAGE_NAME_MISMATCH ->
            R.string.download_error_package_mismatch to null
        IntegrityFailure.SIGNATURE_MISMATCH ->
            R.string.download_error_signature_mismatch to null
        IntegrityFailure.INCOMPATIBLE_MIN_SDK ->
            R.string.download_error_incompatible_min_sdk to null
        IntegrityFailure.INCOMPATIBLE_ABI ->
            R.string.download_error_incompatible_abi to null
        IntegrityFailure.CORRUPTED_FILE ->
            R.string.label_error_file_corrupted to null
    }
    is DownloadError.AuthorizationError -> when (error.reason) {
        // Every denial reason maps to its own message with no argument, except `RATE_LIMITED`.
        // That case divides `retryAfterSeconds` by 60 for minutes, and the value is later
        // truncated to an Int. So 150 seconds shows as 2, and any wait under 60 seconds shows as
        // 0.
        DenialReason.NOT_LOGGED_IN ->
            R.string.download_error_not_logged_in to null
        DenialReason.NO_ENTITLEMENT ->
            R.string.download_error_no_entitlement to null
        DenialReason.POLICY_VIOLATION ->
            R.string.download_error_policy_violation to null
        DenialReason.NO_NETWORK ->
            R.string.download_error_no_network to null
        DenialReason.INSUFFICIENT_STORAGE ->
            R.string.download_error_insufficient_storage to null
        // Retry delay in whole minutes
        DenialReason.RATE_LIMITED ->
            R.string.download_error_rate_limit to (error.reason.retryAfterSeconds() / 60).toFloat()
    }
    is DownloadError.ServerError ->
        R.string.download_error_server to error.code.toFloat()
    is DownloadError.UnknownError ->
        R.string.download_error_unknown to null
}

/**
 * Maps [InstallError] to its message string resource.
 *
 * @see InstallError
 */
private fun translateInstallError(error: InstallError): Int = when (error) {
    is InstallError.PermissionDenied -> R.string.label_error_permission_denied
    is InstallError.InsufficientStorage -> R.string.label_error_insufficient_storage
    is InstallError.PackageError -> R.string.label_error_install_failed_prefix
    is InstallError.SecurityError -> R.string.label_error_security_block
    is InstallError.UserCancelled -> R.string.label_error_user_cancelled
    is InstallError.UnknownError -> R.string.label_error_install_unknown
}

/**
 * Format byte count into human-readable string (B, KB, MB, GB).
 */
private fun formatBytes(bytes: Long): String = when {
    // The thresholds are powers of 1024, and each unit uses integer division, so values are always
    // rounded down. For example, 1023 gives "1023 B", 1,572,864 gives "1 MB" rather than 1.5, and
    // 1,073,741,824 gives "1 GB". Negative counts fall into the first branch and print as bytes.
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
    else -> "${bytes / (1024 * 1024 * 1024)} GB"
}
