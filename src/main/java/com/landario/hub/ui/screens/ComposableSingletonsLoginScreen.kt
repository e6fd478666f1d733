/*
 * Holds composable lambdas as single shared instances: label and placeholder texts for the email
 * and password fields, each read from string resources, and a preview that renders LoginScreen.
 */
package com.landario.hub.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.landario.hub.R

internal object ComposableSingletonsLoginScreen {
  internal val emailLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.label_email))
  }

  internal val emailPlaceholder: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.label_email_hint))
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.label_password))
  }

  internal val passwordPlaceholder: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.label_password_hint))
  }

  /**
   * The remember wrappers keep each empty callback the same instance across recompositions, so
   * LoginScreen gets stable parameters.
   */
  internal val preview: @Composable () -> Unit = {
    LoginScreen(onLoginSuccess = remember {
      /* Do nothing */
      { -> }
    }, onBackClick = remember {
      /* Do nothing */
      { -> }
    }, onForgotPassword = remember {
      /* Do nothing */
      { -> }
    })
  }
}
