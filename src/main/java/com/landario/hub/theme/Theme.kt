/*
 * Defines the palette, the spacing scale and the pill shape, and wraps content in a MaterialTheme
 * whose color scheme is built from them. The dark scheme maps every slot it sets to the palette;
 * the light scheme sets only a few slots.
 */
package com.landario.hub.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Surfaces, darkest first: the app is drawn dark, with light text on every surface.
val surface0 = Color(0xFF0E1116)
/**
 * Already capitalized, so it has no entry in Aliases.kt.
 */
val Surface1 = Color(0xFF161A21)
val surface2 = Color(0xFF1E232C)
val surface3 = Color(0xFF2A303B)
val divider = Color(0xFF353C48)

val textPrimary = Color(0xFFF2F4F8)
val textSecondary = Color(0xFFB4BCC8)
val textTertiary = Color(0xFF8A93A1)

val accentPrimary = Color(0xFF4C8DFF)
val accentSecondary = Color(0xFF8C6CFF)
val accentAction = Color(0xFF00B8D9)
val brandGreen = Color(0xFF2ECC71)
/**
 * Same RGB as brandGreen at alpha 0x33, about 20% opacity.
 */
val brandGreenGlowBg = Color(0x332ECC71)

val badgeFree = Color(0xFF2ECC71)
val badgeVip = Color(0xFFF5B400)

val statusSuccess = Color(0xFF34C759)
val statusWarning = Color(0xFFFF9F0A)
val statusError = Color(0xFFFF5A52)
val statusInfo = Color(0xFF5AC8FA)

/**
 * Corners of 50 percent make the ends fully round at any height.
 */
val pillShape = RoundedCornerShape(percent = 50)

/** The spacing scale used for paddings and gaps. */
object Spacing {
    // Steps run 4, 8, 12, 16, 24 and 32 dp.
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
}

/**
 * Slots not named here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = accentPrimary,
    onPrimary = Color.White,
    secondary = accentSecondary,
    tertiary = accentAction,
    background = surface0,
    onBackground = textPrimary,
    surface = Surface1,
    onSurface = textPrimary,
    surfaceVariant = surface2,
    onSurfaceVariant = textSecondary,
    outline = divider,
    error = statusError,
)

/**
 * Only primary, secondary, tertiary and error are set; the backgrounds and surfaces keep the
 * lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1F5FD1),
    onPrimary = Color.White,
    secondary = accentSecondary,
    tertiary = Color(0xFF00829A),
    error = Color(0xFFC62828),
)

@Composable
fun LandaRioHubTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to true, so the light scheme is used only when a caller passes false.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
