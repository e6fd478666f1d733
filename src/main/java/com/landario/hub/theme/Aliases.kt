/*
 * Capitalized names for theme values, each bound to the same object as its lowercase original, so
 * a change in Theme.kt reaches both.
 */
package com.landario.hub.theme

// The same values under the casing some files import (a file of their own, as the JVM getters
// of both casings share a name).
val Surface2 = surface2
val Surface3 = surface3
val TextPrimary = textPrimary
val TextSecondary = textSecondary
val TextTertiary = textTertiary
val AccentPrimary = accentPrimary
val BadgeFree = badgeFree
val BadgeVip = badgeVip
val StatusSuccess = statusSuccess
val StatusWarning = statusWarning
val StatusError = statusError

val PillShape = pillShape
