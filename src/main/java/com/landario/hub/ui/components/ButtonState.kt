/*
 * Closed set of button states, each a singleton object. Because the set is sealed, a when over it
 * can cover every case without an else branch.
 */
package com.landario.hub.ui.components

import com.landario.hub.R

sealed class ButtonState {
    /**
     * Each subtype overrides this with an R.string id, which callers resolve to text.
     */
    abstract val labelRes: Int
    data object Download : ButtonState() {
        override val labelRes = R.string.action_download
    }
    data object Update : ButtonState() {
        override val labelRes = R.string.action_update
    }
    data object BuyModule : ButtonState() {
        override val labelRes = R.string.label_buy_module
    }
    data object Installed : ButtonState() {
        override val labelRes = R.string.state_installed
    }
    data object Unavailable : ButtonState() {
        override val labelRes = R.string.state_unavailable
    }
}
