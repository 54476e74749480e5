package com.galrano.forwarder.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

// The names the screens use for Color.kt's colours.
val accentIndigo = AccentIndigo
val accentGreen = AccentGreen
val accentRed = AccentRed
val accentOrange = AccentOrange
// Color.kt has no amber; its yellow is the nearest.
val accentAmber = AccentYellow
val accentBlue = AccentBlue
val onSurfaceMuted = OnSurfaceMuted
val fieldSurface = FieldSurface
val brandGradient = BrandGradient

// Color.kt holds only the dark acrylic palette, so the app has a single dark scheme. Containers
// that must be opaque (dialogs, menus) take the glass tints laid over the black background.
private val ForwarderColors = darkColorScheme(
    primary = AccentIndigo,
    onPrimary = Color.White,
    primaryContainer = AccentIndigo,
    onPrimaryContainer = Color.White,
    secondary = AccentPurple,
    onSecondary = Color.White,
    secondaryContainer = DividerHair,
    onSecondaryContainer = DarkOnBackground,
    tertiary = AccentBlue,
    onTertiary = DarkBackground,
    error = AccentRed,
    onError = Color.White,
    background = DarkBackground,
    onBackground = DarkOnBackground,
    surface = DarkBackground,
    onSurface = DarkOnBackground,
    surfaceVariant = FieldSurface.compositeOver(DarkBackground),
    onSurfaceVariant = OnSurfaceMuted,
    surfaceContainerLowest = DarkBackground,
    surfaceContainerLow = CardSurface.compositeOver(DarkBackground),
    surfaceContainer = CardSurface.compositeOver(DarkBackground),
    surfaceContainerHigh = FieldSurface.compositeOver(DarkBackground),
    surfaceContainerHighest = DividerHair.compositeOver(DarkBackground),
    outline = DarkSecondary,
    outlineVariant = DividerHair,
)

@Composable
fun ForwarderTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ForwarderColors) {
        // Screens draw on a plain background rather than a Surface, so text needs the light
        // content colour from here.
        CompositionLocalProvider(LocalContentColor provides DarkOnBackground, content = content)
    }
}
