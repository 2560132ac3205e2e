/*
 * Defines the fixed app palette as Compose colors: accent tones, dark and light background,
 * surface, outline and text shades, status colors and chat bubble fills, which the theme maps into
 * Material schemes.
 */
package com.solravia.messenger.ui.theme

import androidx.compose.ui.graphics.Color

val Accent = Color(0xFF3AA0FF)
val AccentDark = Color(0xFF1E78D6)
val OnAccent = Color(0xFFFFFFFF)

val BgDark = Color(0xFF0E1418)
val SurfaceDark = Color(0xFF161D22)
val SurfaceVariantDark = Color(0xFF1E262C)
val OutlineDark = Color(0xFF2A343B)
val OnDark = Color(0xFFE6ECF1)
val OnDarkMuted = Color(0xFF8A98A4)

val BgLight = Color(0xFFF5F7FA)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFEEF2F6)
val OutlineLight = Color(0xFFD9E0E7)
/**
 * Same value as BgDark, so light-theme text matches the dark background.
 */
val OnLight = Color(0xFF0E1418)
val OnLightMuted = Color(0xFF66727E)

val Success = Color(0xFF4CAF50)
val Warning = Color(0xFFFFB84D)
val Danger = Color(0xFFE5484D)

/**
 * One outgoing bubble color serves both themes, while incoming bubbles have dark and light
 * variants.
 */
val BubbleOutgoing = Color(0xFF2B5278)
val BubbleIncomingDark = Color(0xFF1E262C)
val BubbleIncomingLight = Color(0xFFFFFFFF)
