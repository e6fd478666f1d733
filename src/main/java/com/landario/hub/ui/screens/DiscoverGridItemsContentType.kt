/*
 * Gives a grid index a content type by passing the element at that index to contentType.
 */
package com.landario.hub.ui.screens

private class DiscoverGridItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
