/*
 * Renders one lazy-grid cell. The index picks an element from items, which is shown as a
 * DiscoverAppTile. Both click handlers forward that element's id, one to onAppClick and one to
 * onActionClick.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.landario.hub.model.AppItem
import com.landario.hub.ui.components.DiscoverAppTile

private class DiscoverGridItemContent(
    private val items: List<*>,
    private val onAppClick: (String) -> Unit,
    private val onActionClick: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        scope.apply {
            // The index must lie in 0 until items.size, and the element there must be an AppItem
            // for the cast below to succeed.
            items[index].let { item ->
                DiscoverAppTile(
                    app = item as AppItem,
                    onItemClick = { onAppClick(item.id) },
                    onActionClick = { onActionClick(item.id) },
                )
            }
        }
    }
}
