/*
 * Defines a fixed dark Material 3 palette and wraps content in MaterialTheme with it, so
 * descendants read these colors through MaterialTheme.colorScheme.
 */
package com.vellenix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Indigo = Color(0xFF6366F1)
val Violet = Color(0xFF8B5CF6)
val Cyan = Color(0xFF22D3EE)
val DarkBg = Color(0xFF0F172A)
val DarkSurface = Color(0xFF1E293B)
val DarkSurfaceHigh = Color(0xFF273449)

/**
 * Roles not set here keep darkColorScheme's library defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Indigo,
    onPrimary = Color.White,
    secondary = Cyan,
    tertiary = Violet,
    background = DarkBg,
    onBackground = Color(0xFFE2E8F0),
    surface = DarkSurface,
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = DarkSurfaceHigh,
    onSurfaceVariant = Color(0xFF94A3B8),
    error = Color(0xFFF87171),
)

@Composable
fun VelleNixTheme(content: @Composable () -> Unit) {
    // Always applies DarkColors, whatever the system dark-mode setting is.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
