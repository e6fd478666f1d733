/*
 * Draws a rounded card that summarises the account's VIP state by matching on VipStatusState. A
 * free account gets a FREE badge and a no-VIP line, and an active VIP gets a VIP badge with its
 * expiry or a generic active line. An expired VIP gets a VIP badge with its expiry date in the
 * error colour.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landario.hub.R
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.badgeVip
import com.landario.hub.theme.statusError
import com.landario.hub.theme.surface2

/** The account's VIP state: a FREE or VIP badge and the line that goes with it (expiry date for VIP, when it has one). */
@Composable
fun VipStatusCard(state: VipStatusState, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface2)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each branch puts a badge first and its text line after it, spaced by Spacing.sm inside
        // the vertically centred row.
        when (state) {
            is VipStatusState.Free -> {
                FreeBadge()
                Text(stringResource(R.string.vip_none), style = MaterialTheme.typography.bodyMedium)
            }
            is VipStatusState.VipActive -> {
                VipBadge()
                // With a null expiresAtDisplay the dated string is skipped and the undated active
                // label is shown instead. The date string is used exactly as given and is not
                // formatted here.
                Text(
                    state.expiresAtDisplay?.let { stringResource(R.string.vip_active, it) }
                        ?: stringResource(R.string.label_my_vip_active),
                    color = badgeVip,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is VipStatusState.VipExpired -> {
                VipBadge()
                // Unlike the active case, expiredAtDisplay is used without a null check, so the
                // expired branch always formats a date into its message.
                Text(
                    stringResource(R.string.vip_expired, state.expiredAtDisplay),
                    color = statusError,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
