/*
 * A content-type function that returns null for every value it is given.
 */
package com.landario.hub.ui.screens

private object AppItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
