/*
 * A key function that yields null for every item.
 */
package com.landario.hub.ui.screens

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
