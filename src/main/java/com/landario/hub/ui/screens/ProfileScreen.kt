/*
 * Builds the profile screen as one scrolling list: a header with a letter avatar and two fixed
 * text lines, a card of four fixed label and value rows, a run of tappable menu rows, and a logout
 * button. ProfileScreen lays out the list and hands each menu entry to ProfileMenuItem, which
 * draws one rounded row of emoji, title, subtitle and chevron and calls its onClick when tapped.
 * The download-demo row and the logout button forward to callbacks the caller supplies. The header
 * and card text is fixed in the code, while menu and button text comes from string resources.
 * ProfileScreenPreview renders the screen inside the app theme.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.theme.brandGreen
import com.landario.hub.theme.brandGreenGlowBg
import com.landario.hub.theme.divider
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.statusError
import com.landario.hub.theme.surface2
import com.landario.hub.theme.textSecondary
import com.landario.hub.theme.textTertiary

/**
 * Holds no state of its own, so everything shown is fixed apart from resource strings. Actions
 * leave only through onLogoutClick and onDownloadDemoClick, and the demo callback defaults to an
 * empty lambda so callers such as the preview may leave it out.
 */
@Composable
fun ProfileScreen(
    onLogoutClick: () -> Unit,
    onDownloadDemoClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Horizontal padding is a modifier on the list itself, while vertical padding goes in
    // contentPadding. That keeps 16dp of space at the top and bottom ends yet lets items scroll
    // through that space. spacedBy adds 16dp between every pair of items.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        contentPadding = PaddingValues(vertical = 16.dp)
    ) {
        // 1. Profile Header
        item {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Draws the avatar as a 64dp circle filled with the brand glow colour, with one
                // fixed letter centred by the Box.
                Surface(
                    shape = CircleShape,
                    modifier = Modifier.size(64.dp),
                    color = brandGreenGlowBg
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "U",
                            style = MaterialTheme.typography.headlineMedium,
                            color = brandGreen
                        )
                    }
                }
                Column(verticalArrangement = Arrangement.Top) {
                    Text("Người dùng Mod Việt", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(4.dp))
                    Text("Gói Pro do admin cấp tay", style = MaterialTheme.typography.bodySmall, color = textSecondary)
                }
            }
        }

        // 2. Account Info Card
        item {
            // The 16dp bottom padding adds to the list's 16dp item spacing, so the gap below this
            // card to the first menu row is 32dp, while other items sit 16dp apart.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = surface2,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Each pair is a label to a value. forEachIndexed destructures each pair into
                    // k and v, and SpaceBetween puts the label at the left edge and the value at
                    // the right.
                    listOf(
                        "ID người dùng" to "#42891",
                        "Trạng thái" to "Đang hoạt động",
                        "Hạn sử dụng" to "Không giới hạn (Admin cấp)",
                        "Thiết bị kích hoạt" to "12 thiết bị"
                    ).forEachIndexed { index, (k, v) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(k, style = MaterialTheme.typography.bodyMedium, color = textSecondary)
                            Text(v, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                        }
                        // Draws a divider after rows 0, 1 and 2 but not after row 3, the last of
                        // the four pairs, so no line trails the card. The bound 3 is tied to the
                        // list size and must change if a pair is added or removed.
                        if (index < 3) {
                            // Each divider is 1dp at 10% alpha, with 4dp of padding above and
                            // below on top of the column's 16dp spacing.
                            HorizontalDivider(
                                color = divider.copy(alpha = 0.1f),
                                thickness = 1.dp,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }

        // 3. Menu List
        item { ProfileMenuItem("🛡️", stringResource(R.string.profile_vpn_title), stringResource(R.string.profile_vpn_subtitle), onClick = {}) }
        item { ProfileMenuItem("💬", stringResource(R.string.profile_tele_title), stringResource(R.string.profile_tele_subtitle), onClick = {}) }
        item { ProfileMenuItem("💳", stringResource(R.string.profile_subscription_title), stringResource(R.string.profile_subscription_subtitle), onClick = {}) }
        item { ProfileMenuItem("🌐", stringResource(R.string.profile_language_title), stringResource(R.string.profile_language_subtitle), onClick = {}) }
        item { ProfileMenuItem("❓", stringResource(R.string.profile_support_title), stringResource(R.string.profile_support_subtitle), onClick = {}) }
        item { ProfileMenuItem("ℹ️", stringResource(R.string.profile_about_title), stringResource(R.string.profile_about_subtitle), onClick = {}) }
        item { ProfileMenuItem("🔄", stringResource(R.string.profile_update_title), stringResource(R.string.profile_update_subtitle), onClick = {}) }

        // Nút Demo
        item {
            // This menu row is wired to a caller callback. The ⬇ glyph and two resource strings
            // give its icon, title and subtitle.
            ProfileMenuItem(
                "⬇",
                stringResource(R.string.label_download_install_demo),
                stringResource(R.string.label_download_install_demo_subtitle),
                onClick = onDownloadDemoClick
            )
        }

        item {
            Spacer(Modifier.height(8.dp))
            // Full-width 48dp pill. The container uses the error colour at 20% alpha while the
            // label uses it at full strength, so the action reads as destructive without a solid
            // fill.
            Button(
                onClick = onLogoutClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(containerColor = statusError.copy(alpha = 0.2f), contentColor = statusError)
            ) { Text(stringResource(R.string.profile_logout)) }
        }
    }
}

/**
 * Shared row layout for each menu entry. The modifier parameter is applied first, so a caller's
 * modifiers come before the row's own sizing, clipping and click handling.
 */
@Composable
fun ProfileMenuItem(
    emoji: String,
    label: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Order matters here. clip comes before background so the fill and the touch ripple follow the
    // 12dp rounded corners. clickable comes before padding so the whole padded area responds to
    // taps, not only the content inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface2)
            .clickable { onClick() }
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column all the width left after the emoji, spacer and
            // chevron, so long titles wrap inside it and the chevron stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = textSecondary)
            }
            Text("›", style = MaterialTheme.typography.headlineSmall, color = textTertiary)
        }
    }
}

/**
 * Renders on a 360 by 640 dp canvas with a background. Only onLogoutClick is passed, as a no-op,
 * and the demo callback takes its default.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun ProfileScreenPreview() {
    LandaRioHubTheme {
        ProfileScreen(onLogoutClick = {})
    }
}
