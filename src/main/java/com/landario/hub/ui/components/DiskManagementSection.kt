/*
 * Renders a card of storage figures and puts the cache-clearing action behind a confirmation
 * dialog. DiskManagementSection reads a nullable DiskInfo and fills three DiskRow rows, showing
 * placeholders while DiskInfo is null. It also holds a local showConfirm flag. The cache row's
 * button only sets that flag. The dialog then clears the flag and calls onClearCache on confirm,
 * or only clears the flag on dismiss.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.data.repository.DiskInfo
import com.landario.hub.theme.AccentPrimary
import com.landario.hub.theme.PillShape
import com.landario.hub.theme.Surface2
import com.landario.hub.theme.Surface3
import com.landario.hub.theme.TextPrimary
import com.landario.hub.theme.TextSecondary
import com.landario.hub.theme.TextTertiary

/**
 * A null diskInfo is treated as missing data: sizes show "— MB", the installed count shows 0, and
 * the cache button is disabled. onViewInstalled defaults to a no-op, so the "view all" button is
 * enabled even when the caller supplies no handler.
 */
@Composable
fun DiskManagementSection(
    diskInfo: DiskInfo?,
    onClearCache: () -> Unit,
    modifier: Modifier = Modifier,
    onViewInstalled: () -> Unit = {}
) {
    // remember keeps the dialog flag across recompositions but not across a configuration change,
    // so an open dialog closes if the activity is recreated.
    var showConfirm by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Surface2)
            .padding(16.dp)
    ) {
        Column {
            // Clearing is offered only when the cache is known to hold bytes. A null diskInfo and
            // a cacheBytes of 0 both reduce to 0 > 0, which is false, so the button is drawn
            // disabled.
            DiskRow(
                label = stringResource(R.string.disk_cache_size),
                value = diskInfo?.formatCacheSize() ?: "— MB",
                actionLabel = stringResource(R.string.action_clear_cache),
                onAction = { showConfirm = true },
                actionEnabled = (diskInfo?.cacheBytes ?: 0L) > 0
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The value is the installed APK count shown as a plain number, not a formatted byte
            // size. A null diskInfo shows "0".
            DiskRow(
                label = stringResource(R.string.disk_installed_size),
                value = "${diskInfo?.installedApkCount ?: 0}",
                actionLabel = stringResource(R.string.action_view_all),
                onAction = onViewInstalled,
                actionEnabled = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Passing null for both actionLabel and onAction makes DiskRow draw no button at all,
            // so actionEnabled has no effect on this row.
            DiskRow(
                label = stringResource(R.string.disk_private_size),
                value = diskInfo?.formatPrivateSize() ?: "— MB",
                actionLabel = null,
                onAction = null,
                actionEnabled = false
            )
        }
    }

    if (showConfirm) {
        // The size text is read from the current diskInfo on each recomposition, so an open dialog
        // reflects fresh figures. On confirm, the flag is reset before onClearCache runs, which
        // removes the dialog on the next recomposition.
        ClearCacheConfirmDialog(
            cacheSize = diskInfo?.formatCacheSize() ?: "— MB",
            onConfirm = {
                showConfirm = false
                onClearCache()
            },
            onDismiss = { showConfirm = false }
        )
    }
}

/**
 * Lays out one row with the label and value stacked at the left and an optional pill button at the
 * right.
 */
@Composable
private fun DiskRow(
    label: String,
    value: String,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    actionEnabled: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left over after the button, so long values
        // wrap instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = value,
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold
                )
            )
        }

        // Both the label and the callback must be non-null for a button to appear. Supplying only
        // one of them yields a row with no button.
        if (actionLabel != null && onAction != null) {
            // When actionEnabled is false, the button switches from the accent colors to Surface3
            // and TextTertiary.
            Button(
                onClick = onAction,
                enabled = actionEnabled,
                shape = PillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AccentPrimary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = Surface3,
                    disabledContentColor = TextTertiary
                )
            ) {
                Text(
                    text = actionLabel,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Tapping outside the dialog or pressing back calls onDismiss, which has the same effect as the
 * cancel button. Only the confirm button reaches onConfirm.
 */
@Composable
private fun ClearCacheConfirmDialog(
    cacheSize: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.label_clear_cache_dialog_title)) },
        text = {
            Column {
                // cacheSize is passed as a format argument into the message resource, so the text
                // quotes the same size string the card shows.
                Text(stringResource(R.string.label_clear_cache_dialog_msg, cacheSize))
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.data_management_hint),
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.label_clear_cache_dialog_warning),
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = AccentPrimary),
                shape = PillShape
            ) {
                Text(stringResource(R.string.dialog_confirm_btn))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.dialog_cancel_btn))
            }
        }
    )
}
