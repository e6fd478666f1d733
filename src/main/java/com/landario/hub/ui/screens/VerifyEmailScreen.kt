/*
 * Email verification form: takes the code sent to an email the caller passes in and sends both
 * through AuthViewModel.verifyEmail. On success, AuthSuccessEffect clears the flag and runs
 * onVerifySuccess once.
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
 * Xác minh [email] bằng mã đã gửi; thành công thì gọi [onVerifySuccess].
 */
@Composable
fun VerifyEmailScreen(
    email: String,
    onVerifySuccess: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    var code by remember { mutableStateOf("") }

    AuthSuccessEffect(state, viewModel) { onVerifySuccess() }

    // The subtitle is formatted with the email being verified; this screen offers no way to change
    // that email.
    AuthScreenColumn(
        title = stringResource(R.string.screen_verify_title),
        subtitle = stringResource(R.string.screen_verify_subtitle, email),
        onBackClick = onBackClick,
        modifier = modifier,
    ) {
        // The Number keyboard is only a hint, so non-digit text can still reach the code field.
        AuthTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text(stringResource(R.string.label_otp)) },
            keyboardType = KeyboardType.Number,
        )
        AuthErrorText(state)
        AuthSubmitButton(
            text = stringResource(R.string.action_verify),
            enabled = code.isNotEmpty(),
            isLoading = state.isLoading,
            onClick = { viewModel.verifyEmail(email, code) },
        )
    }
}
