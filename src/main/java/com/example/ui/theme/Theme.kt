/*
 * Builds the app's Material 3 theme from two fixed color schemes, one rounded shape set and
 * appTypography. ChamarIcbmTheme picks the dark or light scheme and wraps its content in
 * MaterialTheme. Composables inside that content then read these colors and shapes through
 * MaterialTheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Navy is primary and gold is secondary, with white content on both. Any role not named here keeps
 * the lightColorScheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = NavyDeep,
    onPrimary = Color.White,
    primaryContainer = SurfaceVariantLight,
    onPrimaryContainer = NavyDeep,
    secondary = GoldDark,
    onSecondary = Color.White,
    secondaryContainer = GoldContainerLight,
    onSecondaryContainer = Color(0xFF3E2E00),
    tertiary = NavyLight,
    onTertiary = Color.White,
    tertiaryContainer = TealSoft,
    onTertiaryContainer = TealInfo,
    background = IvoryBackground,
    onBackground = TextPrimaryLight,
    surface = SurfaceWhite,
    onSurface = TextPrimaryLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = TextSecondaryLight,
    error = CrimsonRejected,
    onError = Color.White,
    errorContainer = CrimsonSoft,
    onErrorContainer = CrimsonRejected,
    outline = OutlineLight
)

/**
 * Here the roles swap: gold becomes primary with navy content on it. Error roles use their own
 * literal colors rather than CrimsonRejected, and tertiaryContainer keeps the darkColorScheme
 * default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = GoldPrimary,
    onPrimary = NavyDeep,
    primaryContainer = NavyMid,
    onPrimaryContainer = Color.White,
    secondary = GoldSoft,
    onSecondary = NavyDeep,
    secondaryContainer = Color(0xFF3A2E07),
    onSecondaryContainer = GoldSoft,
    tertiary = Color(0xFF60A5FA),
    onTertiary = NavyDeep,
    background = NavySurfaceDark,
    onBackground = TextPrimaryDark,
    surface = NavyCardDark,
    onSurface = TextPrimaryDark,
    surfaceVariant = NavyMid,
    onSurfaceVariant = TextSecondaryDark,
    error = Color(0xFFFCA5A5),
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = CrimsonSoft,
    outline = Color(0xFF334E73)
)

/** Rounded corner shapes used across the app. */
val AppShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * darkTheme defaults to the system setting. Passing a value overrides it, so darkTheme = false
 * forces LightColorScheme even while the system is in dark mode.
 */
@Composable
fun ChamarIcbmTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The choice is a plain boolean switch between two precomputed schemes. Colors therefore
    // change only when darkTheme flips.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = AppShapes,
        typography = appTypography,
        content = content
    )
}
