/*
 * First step of a password reset: collects an email and asks AuthViewModel.resetRequest to send a
 * code to it. On success the email goes to the caller, which can then open the confirm step.
 */
package com.landario.hub.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.ui.viewmodel.AuthViewModel

/**
 * Yêu cầu mã đặt lại mật khẩu; đã gửi thì gọi [onResetCodeSent] với email đó.
 */
@Composable
fun ResetRequestScreen(
    onResetCodeSent: (email: String) -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    var email by remember { mutableStateOf("") }

    // Prefers the email the view model stored as pending reset, and otherwise uses the typed email
    // trimmed.
    AuthSuccessEffect(state, viewModel) { onResetCodeSent(state.pendingResetEmail ?: email.trim()) }

    AuthScreenColumn(
        title = stringResource(R.string.screen_forgot_title),
        subtitle = stringResource(R.string.screen_forgot_subtitle),
        onBackClick = onBackClick,
        modifier = modifier,
    ) {
        AuthTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.label_email)) },
            keyboardType = KeyboardType.Email,
        )
        AuthErrorText(state)
        AuthSubmitButton(
            text = stringResource(R.string.action_continue),
            enabled = email.isNotBlank(),
            isLoading = state.isLoading,
            onClick = { viewModel.resetRequest(email) },
        )
    }
}
