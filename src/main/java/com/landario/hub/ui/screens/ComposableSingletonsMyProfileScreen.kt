/*
 * Keeps composable lambdas for the profile screen as single shared instances: a header with a
 * title and subtitle, the text for a logout button, and a preview that renders MyProfileScreen
 * with no arguments. The receiver types limit where each lambda can be called: header needs a
 * LazyItemScope, so it belongs inside a lazy list item, and the button text needs a RowScope, as
 * in a button's content slot.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.theme.textSecondary

// Not named ComposableSingletons$MyProfileScreenKt: the Compose compiler emits that class for
// MyProfileScreen.kt's own lambdas, and the two JVM class names would clash.
internal object ComposableSingletonsMyProfileScreen {
  internal val header: @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // The heading semantics lets accessibility services treat the title as a heading when
      // navigating; the subtitle below has none.
      Text(text = stringResource(id = R.string.screen_profile_title), modifier = Modifier.semantics{
          this.heading()
          } , color=MaterialTheme.colorScheme.onBackground, style=MaterialTheme.typography.headlineMedium)
      Spacer(modifier = Modifier.height(height = 8.dp))
      Text(text = stringResource(id = R.string.screen_profile_subtitle), color = textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
  }

  internal val logoutButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.action_logout), style = MaterialTheme.typography.titleMedium)
  }

  internal val preview: @Composable () -> Unit = {
    MyProfileScreen()
  }
}
