/*
 * Three action flags; isHidden is true only when all three are false.
 */
package com.landario.hub.ui.components

data class ActionVisibility(
    val canSubmit: Boolean,
    val canReturn: Boolean,
    val canPublish: Boolean
) {
    val isHidden: Boolean get() = !canSubmit && !canReturn && !canPublish
}
