/*
 * Holds the profile screen's list content as ready-made composable lambdas, one per item, each
 * stored once in a field rather than rebuilt on every composition. Most items resolve their
 * strings and hand them to ProfileMenuItem. The header card reads the signed-in name and email
 * from AuthState and falls back to a string resource or FixtureData. The VIP, module-count and
 * data-size rows read FixtureData directly. Every menu item passes an empty onClick, so tapping
 * one does nothing.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.auth.AuthState
import com.landario.hub.data.FixtureData
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.components.StatusBadge

/**
 * Composable lambdas used by ProfileScreen and its preview.
 */
object ComposableSingletonsProfileScreen {
    // Preview content
    @JvmField
    val preview: @Composable () -> Unit =
        @Composable
        {
            // The preview passes a no-op lambda as ProfileScreen's only argument.
            ProfileScreen({})
        }

    // My VIP menu item
    @JvmField
    val myVipItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable
        {
            // The label is resolved with stringResource inside the lambda, so it follows the
            // current locale whenever this item recomposes.
            val myVipTitle = stringResource(R.string.label_my_vip)
            // This reads the same flag that shows the VIP badge in the header card, so the
            // subtitle and the badge always agree.
            val subText = stringResource(if (FixtureData.demoHasVip) R.string.label_my_vip_active else R.string.label_my_vip_inactive)
            // The row's onClick is an empty lambda, so tapping My VIP has no effect.
            ProfileMenuItem(
                emoji = "💎",
                label = myVipTitle,
                subtitle = subText,
                onClick = {}
            )
        }

    // Owned modules menu item
    @JvmField
    val ownedModulesItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            val ownedModulesTitle = stringResource(R.string.label_owned_modules)
            // The count is read straight from FixtureData and not checked, so zero or a negative
            // value is formatted exactly as given. For example, 0 becomes the resource text with 0
            // in its placeholder.
            val count = FixtureData.demoOwnedModulesCount
            // The count is passed as a format argument, so this string resource needs a
            // placeholder for it.
            val countText = stringResource(R.string.label_owned_modules_count, count)
            // The formatted count becomes the subtitle under the Owned modules label.
            ProfileMenuItem(
                emoji = "📦",
                label = ownedModulesTitle,
                subtitle = countText,
                onClick = {}
            )
        }

    // Downloaded data menu item
    @JvmField
    val downloadedDataItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            val downloadedDataTitle = stringResource(R.string.label_downloaded_data)
            // The size is shown exactly as FixtureData returns it; no unit formatting or
            // localization is applied here.
            val dataSize = FixtureData.demoDownloadedDataSize
            // The subtitle is a ready-made string from FixtureData, unlike the count row above,
            // which formats an Int through a resource.
            ProfileMenuItem(
                emoji = "💾",
                label = downloadedDataTitle,
                subtitle = dataSize,
                onClick = {}
            )
        }

    // Demo data notice
    @JvmField
    val demoNotice: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // The 0.7 alpha dims this notice below the usual secondary text colour.
            Text(
                text = stringResource(R.string.label_demarcator_demo),
                style = MaterialTheme.typography.bodySmall,
                color = textSecondary.copy(alpha = 0.7f)
            )
        }

    // History menu item
    @JvmField
    val historyItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // Title and subtitle are both fixed string resources, so this row reads no account
            // data and looks the same for every user.
            val historyTitle = stringResource(R.string.label_history)
            val historySubtitle = stringResource(R.string.label_history_subtitle)
            ProfileMenuItem(
                emoji = "📜",
                label = historyTitle,
                subtitle = historySubtitle,
                onClick = {}
            )
        }

    // Security menu item
    @JvmField
    val securityItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // Like history, security shows only fixed resource strings and reads nothing from
            // AuthState.
            val securityTitle = stringResource(R.string.label_security)
            val securitySubtitle = stringResource(R.string.label_security_subtitle)
            ProfileMenuItem(
                emoji = "🔒",
                label = securityTitle,
                subtitle = securitySubtitle,
                onClick = {}
            )
        }

    // Profile header card
    @JvmField
    val headerCard: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // Modifier order matters here: clip comes before background so the fill gets rounded
            // corners, and padding comes last so it insets the content inside the filled area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(surface2)
                    .padding(16.dp)
            ) {
                // The Column stacks the avatar, name, email row and optional VIP badge from top to
                // bottom inside the padded card.
                Column {
                    // Avatar placeholder
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(50f))
                            .background(surface3),
                        contentAlignment = Alignment.Center
                    ) {
                        // contentAlignment centres this emoji in the 64dp box, and it is the
                        // avatar's only content.
                        Text("👤", style = MaterialTheme.typography.headlineMedium)
                    }

                    // Separates the avatar from the display name.
                    Spacer(Modifier.height(12.dp))

                    // Display name (from AuthState or fallback to localized string)
                    val displayName = AuthState.displayName
                        ?: stringResource(R.string.profile_display_name_default)
                    // If no user email is available, a fixture address is shown instead, so this
                    // text is never null.
                    val userEmail = AuthState.currentUserEmail
                        ?: FixtureData.demoUserEmail
                    // The name uses titleLarge made semibold, the strongest text in the card.
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = MaterialTheme.colorScheme.onSurface
                    )

                    // 8dp separates the name from the email row, while the 12dp spacer above the
                    // name gives the avatar a larger gap.
                    Spacer(Modifier.height(8.dp))

                    // Email + Verified badge
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The email is drawn in the secondary colour, which places it visually
                        // below the name.
                        Text(
                            text = userEmail,
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                        // The verified badge depends on no condition; it appears next to whichever
                        // email is displayed.
                        StatusBadge(
                            text = stringResource(R.string.badge_verified),
                            color = statusSuccess
                        )
                    }

                    // VIP badge (if user has VIP)
                    if (FixtureData.demoHasVip) {
                        // The spacer sits inside the condition, so a user without VIP gets no
                        // extra gap at the bottom of the card.
                        Spacer(Modifier.height(8.dp))
                        // The VIP badge uses the badgeVip colour, which keeps it distinct from the
                        // statusSuccess-coloured verified badge above it.
                        StatusBadge(
                            text = stringResource(R.string.state_vip),
                            color = badgeVip
                        )
                    }
                }
            }
        }

    // Support menu item
    @JvmField
    val supportItem: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // Support, like history and security, uses only fixed strings and an empty onClick.
            val supportTitle = stringResource(R.string.label_support)
            val supportSubtitle = stringResource(R.string.label_support_subtitle)
            // The emoji is passed as a plain string argument, the same way as in every other menu
            // row.
            ProfileMenuItem(
                emoji = "💬",
                label = supportTitle,
                subtitle = supportSubtitle,
                onClick = {}
            )
        }

    // Logout button content
    @JvmField
    val logoutButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            // This has RowScope as its receiver because it fills a slot that lays out its children
            // in a row.
            Text(
                text = stringResource(R.string.action_logout),
                style = MaterialTheme.typography.titleMedium
            )
        }

    // Screen title and subtitle
    @JvmField
    val titleAndSubtitle: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // The title and subtitle share one list item, so they scroll together as one block.
            Column {
                // Title
                val title = stringResource(R.string.screen_profile_title)
                // The title uses headlineMedium on the background colour, the same style the
                // community screen gives its title.
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onBackground
                )

                // An 8dp gap separates the title from its subtitle.
                Spacer(Modifier.height(8.dp))

                // Subtitle
                val subtitle = stringResource(R.string.label_profile_subtitle)
                // The subtitle is bodyMedium in textSecondary, set visually below the headline.
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
            }
        }
}
