/*
 * Draws the pre-sign-in screen as one centred column: a title and subtitle, a filled login button
 * and an outlined register button, and a text button that opens the server settings dialog. The
 * two account buttons pass their taps straight to the caller's callbacks, so navigation is decided
 * by the caller. Whether the dialog shows is local state kept with remember, so it survives
 * recomposition but is reset to closed when the screen leaves composition. The dialog's own
 * dismiss sets that state back to false.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.components.ServerSettingsDialog

/**
 * Màn chào: đăng nhập, đăng ký, hoặc đổi backend server trước khi đăng nhập.
 */
@Composable
fun WelcomeScreen(
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts false, so the dialog is closed on first composition; only the text button at the
    // bottom opens it, and only the dialog's onDismiss closes it.
    var showServerSettings by remember { mutableStateOf(false) }

    // fillMaxSize with Arrangement.Center keeps the whole group vertically centred whatever the
    // screen height; the caller's modifier comes first in the chain, ahead of these.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(Spacing.xs))
        Text(
            stringResource(R.string.welcome_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.xl))
        // Both account buttons use fillMaxWidth, a fixed 48.dp height and the pill shape, so login
        // and register line up as equal-sized bars.
        Button(
            onClick = onLoginClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = pillShape,
        ) { Text(stringResource(R.string.welcome_login_button)) }
        Spacer(Modifier.height(Spacing.sm))
        OutlinedButton(
            onClick = onRegisterClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = pillShape,
        ) { Text(stringResource(R.string.welcome_register_button)) }
        Spacer(Modifier.height(Spacing.lg))
        // The label reuses the settings screen's title string rather than a string of its own.
        TextButton(onClick = { showServerSettings = true }) { Text(stringResource(R.string.screen_settings_title)) }
    }

    // The dialog is emitted after the Column, outside it, so it is not laid out as part of the
    // centred group.
    if (showServerSettings) {
        ServerSettingsDialog(onDismiss = { showServerSettings = false })
    }
}
