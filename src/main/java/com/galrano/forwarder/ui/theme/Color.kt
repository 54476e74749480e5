package com.galrano.forwarder.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Acrylic theme: near-black background with low-alpha white
// glass surfaces and hair strokes for layered half-transparent cards.
val DarkBackground = Color(0xFF000000)
val DarkOnBackground = Color(0xFFFFFFFF)
val DarkSecondary = Color(0xFF8E8E93)

/**
 * Alpha byte 0x14 is about 8% white, so the card lets the black background show through;
 * FieldSurface at 0x1A is about 10%.
 */
val CardSurface = Color(0x14FFFFFF)
val FieldSurface = Color(0x1AFFFFFF)
val BorderHair = Color(0x14FFFFFF)
/**
 * DividerHair at 0x29 (about 16%) is brighter than BorderHair, so dividers stay visible inside
 * cards.
 */
val DividerHair = Color(0x29FFFFFF)
val OnSurfaceMuted = Color(0xFFAEAEB2)
val OnSurfaceFaint = Color(0xFF8E8E93)

val AccentIndigo = Color(0xFF7A85E9)      // Info tint / gradient start
val AccentPurple = Color(0xFFBF5AF2)      // Gradient end
val AccentBlue = Color(0xFF5AC8FA)
val AccentGreen = Color(0xFF34C759)       // Success tint
val AccentOrange = Color(0xFFFF9F0A)      // Warning tint
val AccentRed = Color(0xFFFF453A)         // Error tint
val AccentYellow = Color(0xFFFFD60A)

/**
 * Status colours alias the accents, so retinting an accent also changes its status role.
 */
val SuccessColor = AccentGreen
val WarningColor = AccentOrange
val ErrorColor = AccentRed
val InfoColor = AccentIndigo

val Muted = OnSurfaceFaint

/** CTA gradient stops (indigo → violet) */
val BrandGradient: Brush = Brush.linearGradient(
    listOf(AccentIndigo, AccentPurple),
)
