/*
 * Renders the community tab as a padded column holding a headline, the shared empty-state message
 * and a text button. The button hands the invite URL from CatalogConfig to the system, which opens
 * it in another app. The screen holds no state.
 */
package com.landario.hub.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.landario.hub.R
import com.landario.hub.data.api.CatalogConfig
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.accentPrimary
import com.landario.hub.ui.components.EmptyState

/** Community tab: its title, the empty state and the link that opens the Discord invite. */
@Composable
fun CommunityScreen(modifier: Modifier = Modifier) {
    // The context is read during composition and captured by the click lambda, because
    // startActivity needs it at the moment of the tap.
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Text(
            text = stringResource(R.string.screen_community_title),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
        EmptyState(stringResource(R.string.state_empty_community))
        // An ACTION_VIEW intent with the parsed URL leaves the choice of handling app to the
        // system.
        TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CatalogConfig.DISCORD_INVITE_URL)))
        }) {
            Text(stringResource(R.string.support_discord_label), color = accentPrimary)
        }
    }
}
