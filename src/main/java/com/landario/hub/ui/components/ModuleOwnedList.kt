/*
 * Lists the account's owned modules in a rounded card. Each entitlement becomes a row with its
 * label on the left and an owned badge on the right, and an empty list shows a single placeholder
 * line instead. It keeps no state and renders whatever list it is given.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.landario.hub.data.api.ModuleEntitlementDto
import com.landario.hub.theme.statusSuccess
import com.landario.hub.theme.surface2
import com.landario.hub.theme.textTertiary

/** The modules the account owns, one row each (module id and an owned badge), or a placeholder when none. */
@Composable
fun ModuleOwnedList(modules: List<ModuleEntitlementDto>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface2)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The placeholder only replaces the rows; the padded card itself is still drawn for an
        // empty list.
        if (modules.isEmpty()) {
            Text(
                stringResource(R.string.module_owned_list_empty),
                color = textTertiary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        modules.forEach { module ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A module with a null moduleId falls back to its type, so a row is never left
                // without a label.
                Text(
                    module.moduleId ?: module.type,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Every row gets the same owned badge; entitlements are not filtered or checked
                // here, so every entry in the list is shown as owned.
                StatusBadge(text = stringResource(R.string.module_state_owned), color = statusSuccess)
            }
        }
    }
}
