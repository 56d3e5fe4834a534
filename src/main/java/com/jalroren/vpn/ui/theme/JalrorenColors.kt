/*
 * Defines the app's fixed palette as ARGB Compose Colors, which Theme.kt maps into a dark Material
 * colour scheme.
 */
package com.jalroren.vpn.ui.theme

import androidx.compose.ui.graphics.Color

object JalrorenColors {
    val Background = Color(0xFF0F1118)
    val BottomNav = Color(0xFF151821)
    val Surface = Color(0xFF1E293B)
    val SurfaceLight = Color(0xFF2A3548)
    val Border = Color(0xFF334155)

    val Amber = Color(0xFFF59E0B)
    val Green = Color(0xFF4ADE80)
    val Error = Color(0xFFEF4444)
    val IconBlue = Color(0xFF38BDF8)

    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFF94A3B8)

    /**
     * Alpha is the leading hex byte and the suffix gives it as a percent: 0x66 is 102/255, about
     * 40%, and 0x33 is 51/255, 20%.
     */
    val WhiteA40 = Color(0x66FFFFFF)
    val WhiteA50 = Color(0x80FFFFFF)
    val WhiteA60 = Color(0x99FFFFFF)
    val WhiteA80 = Color(0xCCFFFFFF)
    val AmberA20 = Color(0x33F59E0B)
    val GreenA15 = Color(0x264ADE80)
    val GreenA80 = Color(0xCC4ADE80)
    val ErrorA38 = Color(0x61EF4444)
}
