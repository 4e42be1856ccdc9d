/*
 * Keeps the fixed dark-mode and light-mode colors in one object, plus one error color for each
 * mode. Every value is an opaque ARGB literal, with a leading FF alpha. Each On color shares its
 * name with the background, surface, primary or secondary color it is paired with.
 */
package tr.com.aldalia.radarwash.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Radar-Wash paleti — koyu ve açık mod renkleri tek yerde.
 */
object RadarWashPalette {

    // ── Koyu ──
    val DarkBackground = Color(0xFF14181C)
    val DarkSurface = Color(0xFF1E252B)
    val DarkOutlineVariant = Color(0xFF2E3941)
    val DarkOnBackground = Color(0xFFEDF3F7)
    val DarkOnSurfaceVariant = Color(0xFFA9B7C1)
    val DarkPrimary = Color(0xFF38B6E8)
    val DarkOnPrimary = Color(0xFF05202B)
    val DarkSecondary = Color(0xFFFFA023)
    val DarkOnSecondary = Color(0xFF2A1600)
    val DarkTertiary = Color(0xFF6FD37B)

    // ── Açık ──
    val LightBackground = Color(0xFFF2F6F8)
    val LightSurface = Color(0xFFFFFFFF)
    val LightOutlineVariant = Color(0xFFD8E2E8)
    /**
     * Uses the same value as DarkBackground, so light-mode text and the dark-mode background are
     * one shade.
     */
    val LightOnBackground = Color(0xFF14181C)
    val LightOnSurfaceVariant = Color(0xFF4C5A64)
    val LightPrimary = Color(0xFF0B6E93)
    val LightOnPrimary = Color(0xFFFFFFFF)
    val LightSecondary = Color(0xFFB45309)
    val LightOnSecondary = Color(0xFFFFFFFF)
    val LightTertiary = Color(0xFF2F7A36)

    // ── Hata ──
    val ErrorDark = Color(0xFFFF8A7A)
    val ErrorLight = Color(0xFFB3261E)
}
