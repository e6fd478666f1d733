/*
 * Module-internal pairing of a gradient color list with an icon resource id.
 */
package com.landario.hub.ui.components

import androidx.compose.ui.graphics.Color

internal data class AppIconStyle(
    val gradient: List<Color>,
    val iconRes: Int
)
