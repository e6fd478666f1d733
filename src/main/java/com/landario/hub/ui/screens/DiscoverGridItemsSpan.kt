/*
 * Works out a grid cell's span from the element at the given index rather than from the index
 * itself.
 */
package com.landario.hub.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class DiscoverGridItemsSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is passed through unchanged, so span can read maxLineSpan and
     * maxCurrentLineSpan from it.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
