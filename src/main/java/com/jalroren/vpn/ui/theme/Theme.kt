/*
 * Wraps composable content in MaterialTheme with one dark colour scheme built from JalrorenColors
 * and default typography, so the system light or dark setting is never consulted.
 */
package com.jalroren.vpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Each on* colour is drawn over its pair: amber and green take dark Background text, and surfaces
 * take white or slate text.
 */
private val DarkColorScheme = darkColorScheme(
    primary = JalrorenColors.Amber,
    onPrimary = JalrorenColors.Background,
    secondary = JalrorenColors.Green,
    onSecondary = JalrorenColors.Background,
    background = JalrorenColors.Background,
    onBackground = JalrorenColors.TextPrimary,
    surface = JalrorenColors.Surface,
    onSurface = JalrorenColors.TextPrimary,
    surfaceVariant = JalrorenColors.SurfaceLight,
    onSurfaceVariant = JalrorenColors.TextSecondary,
    error = JalrorenColors.Error,
    onError = JalrorenColors.TextPrimary,
    outline = JalrorenColors.Border,
)

private val jalrorenTypography = Typography()

@Composable
fun JalrorenTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = jalrorenTypography,
        content = content,
    )
}
