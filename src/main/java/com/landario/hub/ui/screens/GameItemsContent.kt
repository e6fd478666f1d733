/*
 * Renders one game row of a lazy list by index, and under it an update button when that game's
 * status says an update is available and update info is present. Pressing the button copies the
 * current update info into pendingUpdate, a state the caller shares; this class only writes it.
 * Because gameUpdateInfo.value is read during composition, the row recomposes whenever that state
 * changes.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.landario.hub.download.UpdateInfo
import com.landario.hub.model.GameItem
import com.landario.hub.model.InstallStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.ui.components.InstalledGameRow

private class GameItemsContent(
    private val items: List<GameItem>,
    private val onGameClick: (GameItem) -> Unit,
    private val onActionClick: (GameItem) -> Unit,
    private val gameUpdateInfo: State<UpdateInfo?>,
    private val pendingUpdate: MutableState<UpdateInfo?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        Column {
            InstalledGameRow(
                game = item,
                onItemClick = { onGameClick(item) },
                onActionClick = { onActionClick(item) },
            )
            // Both conditions must hold: the status alone does not show the button, because the
            // button needs info to store and a version for its label.
            if (item.installStatus == InstallStatus.UPDATE_AVAILABLE &&
                gameUpdateInfo.value != null
            ) {
                // The click reads gameUpdateInfo when pressed, so it stores the info current at
                // that moment, which may differ from the value this row was composed with.
                OutlinedButton(
                    onClick = { pendingUpdate.value = gameUpdateInfo.value },
                    modifier = Modifier.fillMaxWidth().padding(top = Spacing.xs),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.primary,
                    ),
                ) {
                    // Reads the state again, so the label is empty if the info is null.
                    Text(gameUpdateInfo.value?.newVersion.orEmpty())
                }
            }
        }
    }
}
