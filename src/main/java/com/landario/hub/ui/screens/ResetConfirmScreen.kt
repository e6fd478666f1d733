/*
 * Second step of a password reset: takes the emailed code and a new password for an email the
 * caller passes in. It sends them through AuthViewModel.resetConfirm, and on success
 * AuthSuccessEffect runs onResetSuccess once.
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
 * Đặt mật khẩu mới cho [email] bằng mã đã gửi; thành công thì gọi [onResetSuccess].
 */
@Composable
fun ResetConfirmScreen(
    email: String,
    onResetSuccess: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }

    AuthSuccessEffect(state, viewModel) { onResetSuccess() }

    AuthScreenColumn(
        title = stringResource(R.string.screen_reset_title),
        subtitle = stringResource(R.string.screen_reset_subtitle, email),
        onBackClick = onBackClick,
        modifier = modifier,
    ) {
        // KeyboardType.Number only chooses the keyboard; any text can still be entered, for
        // example by pasting.
        AuthTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text(stringResource(R.string.label_otp)) },
            keyboardType = KeyboardType.Number,
        )
        // There is only one new-password field, so no confirmation is compared on this screen.
        AuthTextField(
            value = newPassword,
            onValueChange = { newPassword = it },
            label = { Text(stringResource(R.string.label_new_password)) },
            password = true,
        )
        AuthErrorText(state)
        AuthSubmitButton(
            text = stringResource(R.string.action_confirm),
            enabled = code.isNotEmpty() && newPassword.isNotEmpty(),
            isLoading = state.isLoading,
            onClick = { viewModel.resetConfirm(email, code, newPassword) },
        )
    }
}
