/*
 * Holds the login form and the shared form pieces that the register, verify and reset screens also
 * use. LoginScreen keeps the typed email and password locally and sends them through
 * AuthViewModel.login. It reads the view model's state for loading, error code and success.
 * AuthSuccessEffect turns the success flag into a single callback, and AuthErrorText picks which
 * error to show. AuthSubmitButton blocks repeat taps while an action runs, and AuthScreenColumn
 * gives every form the same scrolling layout.
 */
package com.landario.hub.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.auth.AuthErrorMessages
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.viewmodel.AuthUiState
import com.landario.hub.ui.viewmodel.AuthViewModel

/**
 * Đăng nhập bằng email và mật khẩu; thành công thì gọi [onLoginSuccess].
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onBackClick: () -> Unit,
    onForgotPassword: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = viewModel(),
) {
    // Each new AuthUiState recomposes the form, which drives the spinner, the error line and the
    // success effect.
    val state by viewModel.state.collectAsState()
    // Held with remember only, so the typed values survive recomposition but not a recreation of
    // the screen.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Read here, so the link's lambda captures it and is not a compiler singleton: this file's
    // singletons are the labels in ComposableSingletonsLoginScreen.kt.
    val forgotPassword = stringResource(R.string.screen_login_forgot_password)

    // The callback runs only after the success flag has been cleared.
    AuthSuccessEffect(state, viewModel) { onLoginSuccess() }

    AuthScreenColumn(
        title = stringResource(R.string.screen_login_title),
        subtitle = stringResource(R.string.screen_login_subtitle),
        onBackClick = onBackClick,
        modifier = modifier,
    ) {
        // Labels and placeholders come from ComposableSingletonsLoginScreen, while the other
        // account screens build theirs inline.
        AuthTextField(
            value = email,
            onValueChange = { email = it },
            label = ComposableSingletonsLoginScreen.emailLabel,
            placeholder = ComposableSingletonsLoginScreen.emailPlaceholder,
            keyboardType = KeyboardType.Email,
        )
        AuthTextField(
            value = password,
            onValueChange = { password = it },
            label = ComposableSingletonsLoginScreen.passwordLabel,
            placeholder = ComposableSingletonsLoginScreen.passwordPlaceholder,
            password = true,
        )
        AuthErrorText(state)
        // A blank email such as "  " keeps the button disabled, but the password only has to be
        // non-empty, so "   " passes. The email is sent exactly as typed, without trimming.
        AuthSubmitButton(
            text = stringResource(R.string.action_login),
            enabled = email.isNotBlank() && password.isNotEmpty(),
            isLoading = state.isLoading,
            onClick = { viewModel.login(email, password) },
        )
        // The link only calls the caller's navigation callback; it sends nothing to the view
        // model.
        TextButton(onClick = onForgotPassword) { Text(forgotPassword) }
    }
}

/** The scrolling column of every account form: back button, title, subtitle, then [content]. */
@Composable
internal fun AuthScreenColumn(
    title: String,
    subtitle: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The back label is label_back_arrow with the text of action_back as its format argument.
    val back = stringResource(R.string.label_back_arrow, stringResource(R.string.action_back))
    // verticalScroll lets a form taller than the available space scroll instead of being cut off.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // The back button sits inside the scrolling column, so it scrolls away with the form.
        TextButton(onClick = onBackClick) { Text(back) }
        Text(title, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
        // Adds xs on top of the column's sm spacing between the subtitle and the fields.
        Spacer(Modifier.height(Spacing.xs))
        // content runs in this column's scope, so every field and button gets the same sm spacing.
        content()
    }
}

/** A single-line form field; [password] hides what is typed. */
@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    placeholder: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
) {
    // With password true the keyboard type is always Password, whatever keyboardType says. For
    // example, password = true with KeyboardType.Email still gets a Password keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        placeholder = placeholder,
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
    )
}

/** Once [state] reports success, clears it and runs [onSuccess]. */
@Composable
internal fun AuthSuccessEffect(state: AuthUiState, viewModel: AuthViewModel, onSuccess: () -> Unit) {
    // Keyed on the flag, so the effect restarts only when success changes. A change from false to
    // true runs onSuccess once.
    LaunchedEffect(state.success) {
        if (state.success) {
            // Clearing first turns the key back to false, so the next success is again a change
            // that restarts this effect. Without it, a flag that stayed true would not trigger a
            // second time.
            viewModel.clearSuccess()
            onSuccess()
        }
    }
}

/** The form's error: a field check's [localError] first, else the last action's error code. */
@Composable
internal fun AuthErrorText(state: AuthUiState, @StringRes localError: Int? = null) {
    // A local error wins over the view model's code. For example, a password mismatch and a server
    // error at once show only the mismatch. When neither gives a resource, the function returns
    // without drawing anything.
    val res = localError ?: state.errorCode?.let { AuthErrorMessages.resForCode(it) } ?: return
    Text(stringResource(res), style = MaterialTheme.typography.bodySmall, color = statusError)
}

/** The form's main button; it is disabled and shows a spinner while the action runs. */
@Composable
internal fun AuthSubmitButton(text: String, enabled: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = pillShape,
    ) {
        // The 20dp spinner replaces the label inside the fixed 48dp height, so the button keeps
        // its size while loading.
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) else Text(text)
    }
}

/**
 * Renders the screen at a 360 by 640 dp size; the content is
 * ComposableSingletonsLoginScreen.preview inside the app theme.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun LoginScreenPreview() {
    LandaRioHubTheme(content = ComposableSingletonsLoginScreen.preview)
}
