/*
 * Turns a grid index into a key by passing the element at that index to key.
 */
package com.landario.hub.ui.screens

private class DiscoverGridItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
