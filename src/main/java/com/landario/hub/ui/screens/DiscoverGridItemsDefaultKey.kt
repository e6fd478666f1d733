/*
 * Key lambda that returns null for every item and ignores its argument.
 */
package com.landario.hub.ui.screens

private object DiscoverGridItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
