/*
 * Registration form with email, display name, password and confirmation, built from the shared
 * account pieces in LoginScreen.kt. The two passwords are compared only when the button is tapped,
 * before AuthViewModel.register is called. A success passes the email to verify on to the caller.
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
 * Tạo tài khoản; thành công thì gọi [onRegisterSuccess] với email cần xác minh.
 */
@Composable
fun RegisterScreen(
    onRegisterSuccess: (email: String) -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    var email by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Set only on a submit tap, so the mismatch message stays visible while the user retypes,
    // until the next tap.
    var mismatch by remember { mutableStateOf(false) }

    AuthSuccessEffect(state, viewModel) { onRegisterSuccess(state.pendingVerifyEmail ?: email.trim()) }

    AuthScreenColumn(
        title = stringResource(R.string.screen_register_title),
        subtitle = stringResource(R.string.screen_register_subtitle),
        onBackClick = onBackClick,
        modifier = modifier,
    ) {
        AuthTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.label_email)) },
            keyboardType = KeyboardType.Email,
        )
        AuthTextField(
            value = displayName,
            onValueChange = { displayName = it },
            label = { Text(stringResource(R.string.label_display_name_hint)) },
        )
        AuthTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.label_password)) },
            password = true,
        )
        AuthTextField(
            value = confirmPassword,
            onValueChange = { confirmPassword = it },
            label = { Text(stringResource(R.string.label_confirm_password)) },
            password = true,
        )
        // The local mismatch error is shown in place of any server error code.
        AuthErrorText(state, localError = if (mismatch) R.string.error_password_mismatch else null)
        AuthSubmitButton(
            text = stringResource(R.string.action_register),
            enabled = email.isNotBlank() && password.isNotEmpty() && confirmPassword.isNotEmpty(),
            isLoading = state.isLoading,
            onClick = {
                mismatch = password != confirmPassword
                if (!mismatch) viewModel.register(email, password, displayName.trim())
            },
        )
    }
}
