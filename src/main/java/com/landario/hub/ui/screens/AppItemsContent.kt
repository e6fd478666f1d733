/*
 * Renders one app tile of a lazy list by index, wiring the tile's item and action clicks to the
 * caller's callbacks for that same app.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.landario.hub.model.AppItem
import com.landario.hub.ui.components.InstalledAppTile

private class AppItemsContent(
    private val items: List<AppItem>,
    private val onAppClick: (AppItem) -> Unit,
    private val onActionClick: (AppItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this list access throws.
        val item = items[index]
        InstalledAppTile(
            app = item,
            onItemClick = { onAppClick(item) },
            onActionClick = { onActionClick(item) },
        )
    }
}
