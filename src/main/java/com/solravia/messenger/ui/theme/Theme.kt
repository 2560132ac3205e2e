/*
 * Assembles the Material 3 theme: MessengerTheme picks the dark or light scheme, matches the
 * status bar to it after composition on a real device, then passes colors and shapes to
 * MaterialTheme for descendants.
 */
package com.solravia.messenger.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColors: ColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = OnAccent,
    primaryContainer = AccentDark,
    onPrimaryContainer = OnAccent,
    background = BgDark,
    onBackground = OnDark,
    surface = SurfaceDark,
    onSurface = OnDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnDarkMuted,
    error = Danger,
    outline = OutlineDark,
)

/**
 * Unlike the dark scheme, primaryContainer here is the plain accent, so containers match primary.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Accent,
    onPrimary = OnAccent,
    primaryContainer = Accent,
    onPrimaryContainer = OnAccent,
    background = BgLight,
    onBackground = OnLight,
    surface = SurfaceLight,
    onSurface = OnLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnLightMuted,
    error = Danger,
    outline = OutlineLight,
)

@Composable
fun MessengerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors

    val view = LocalView.current
    // Layout previews run in edit mode without an Activity window, so status bar work is skipped.
    if (!view.isInEditMode) {
        // Match the status bar to the theme background and icon contrast
        SideEffect {
            // Assumes the view's context is the Activity itself; any other context type makes this
            // cast throw.
            val window = (view.context as Activity).window
            window.statusBarColor = colors.background.toArgb()
            // A light status bar means dark icons, set only for the light theme so icons contrast
            // with the background.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colors,
        typography = MessengerTypography,
        shapes = MessengerShapes,
        content = content,
    )
}
