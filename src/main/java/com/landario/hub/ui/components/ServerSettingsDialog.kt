/*
 * Shows a dialog that lets the user view and replace the backend base URL at runtime. It reads the
 * effective URL once from HubRuntimeConfig and keeps the edited text in local Compose state. On
 * save or reset it writes the config, calls ApiClient.rebuildClients, reports the resulting URL
 * through onSaved and then closes through onDismiss. Cancel and taps outside the dialog only call
 * onDismiss, so nothing is written.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.HubRuntimeConfig

/**
 * Cho phép đổi backend URL lúc runtime.
 * Sau khi lưu hoặc reset, các client API được dựng lại và [onSaved] nhận URL mới.
 */
@Composable
fun ServerSettingsDialog(
    onDismiss: () -> Unit,
    onSaved: (newUrl: String) -> Unit = {},
) {
    val context = LocalContext.current
    // This is read once when the dialog enters composition. Because remember keeps it fixed, the
    // label shows the URL that was in effect when the dialog opened, even while the field is being
    // edited.
    val currentUrl = remember { HubRuntimeConfig.currentEffectiveUrl(context) }
    // The field starts with the effective URL, so pressing Save without edits writes that same URL
    // back as an override.
    var input by remember { mutableStateOf(currentUrl) }
    var showResetConfirm by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cấu hình backend server") },
        text = {
            Column {
                Text(
                    "URL đang dùng:",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    currentUrl,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Override URL (vd `http://192.168.1.10:8080/`):",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("https://...") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "💡 Mẹo: dùng `http://10.0.2.2:8080/` nếu chạy backend local trên máy host (emulator).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            Row {
                // Reset clears the override and rebuilds the clients. It then reports the constant
                // DEFAULT_BASE_URL instead of rereading the config.
                TextButton(
                    onClick = {
                        HubRuntimeConfig.resetBaseUrl(context)
                        ApiClient.rebuildClients()
                        onSaved(ApiClient.DEFAULT_BASE_URL)
                        onDismiss()
                    },
                ) { Text("Reset mặc định") }
                Spacer(Modifier.width(8.dp))
                TextButton(
                    onClick = {
                        // Blank input only closes the dialog without saving
                        if (input.isNotBlank()) {
                            // Non-blank text is stored as typed. The clients are rebuilt before
                            // onSaved runs, the same order the reset button uses.
                            HubRuntimeConfig.setBaseUrl(context, input)
                            ApiClient.rebuildClients()
                            onSaved(input)
                        }
                        onDismiss()
                    },
                ) { Text("Lưu") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Huỷ") }
        },
    )
}
