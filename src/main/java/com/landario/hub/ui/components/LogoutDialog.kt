/*
 * Shows a confirmation dialog before logout and reports the choice through two callbacks. The
 * dialog keeps no state of its own, so the caller decides whether it is shown and must hide it
 * from inside onConfirm and onDismiss.
 */
package com.landario.hub.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.landario.hub.R
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError

/** Asks before logging out; back, an outside tap and Cancel all go to onDismiss. */
@Composable
fun LogoutDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dialog_logout_title)) },
        text = { Text(stringResource(R.string.dialog_logout_message)) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = statusError),
                shape = pillShape,
            ) {
                // The confirm button is filled with the error colour and pill-shaped, which sets
                // logout apart from the text-only Cancel button.
                Text(stringResource(R.string.action_logout))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.dialog_cancel_btn))
            }
        },
    )
}
