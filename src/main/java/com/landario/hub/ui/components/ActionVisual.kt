/*
 * Label, colors and enabled flag for a button, private to this file.
 */
package com.landario.hub.ui.components

import androidx.compose.ui.graphics.Color

private data class ActionVisual(
    val label: String,
    val container: Color,
    val content: Color,
    val enabled: Boolean
)
