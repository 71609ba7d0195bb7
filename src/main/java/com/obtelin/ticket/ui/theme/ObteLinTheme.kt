/*
 * The app's Material 3 theme: the ObteLin palette as a dark or light colour scheme and the Rubik
 * type family. The dark scheme is used unless the user chose otherwise or the system is light.
 */
package com.obtelin.ticket.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.Font
import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.rubik_black
import zenrolia.composeapp.generated.resources.rubik_bold
import zenrolia.composeapp.generated.resources.rubik_extrabold
import zenrolia.composeapp.generated.resources.rubik_light
import zenrolia.composeapp.generated.resources.rubik_medium
import zenrolia.composeapp.generated.resources.rubik_regular
import zenrolia.composeapp.generated.resources.rubik_semibold

/**
 * Pairs each colour role with the colour drawn on it, e.g. a Cyan primary carries NavyDeep
 * content. Roles not named here keep the Material 3 dark defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = ObteLinColors.Cyan,
    onPrimary = ObteLinColors.NavyDeep,
    secondary = ObteLinColors.MagentaBright,
    onSecondary = ObteLinColors.TextPrimary,
    tertiary = ObteLinColors.Success,
    background = ObteLinColors.NavyDeep,
    onBackground = ObteLinColors.TextPrimary,
    surface = ObteLinColors.Surface,
    onSurface = ObteLinColors.TextPrimary,
    surfaceVariant = ObteLinColors.SurfaceElevated,
    onSurfaceVariant = ObteLinColors.TextSecondary,
    outline = ObteLinColors.Outline,
    error = ObteLinColors.Error,
)

// Every colour that text or icons are drawn in has enough contrast with the light surfaces.
private val LightScheme = lightColorScheme(
    primary = ObteLinColors.LightCyan,
    onPrimary = ObteLinColors.LightSurface,
    secondary = ObteLinColors.Magenta,
    onSecondary = ObteLinColors.LightSurface,
    tertiary = ObteLinColors.LightSignal,
    background = ObteLinColors.LightBackground,
    onBackground = ObteLinColors.LightInk,
    surface = ObteLinColors.LightSurface,
    onSurface = ObteLinColors.LightInk,
    surfaceVariant = ObteLinColors.LightSurfaceElevated,
    onSurfaceVariant = ObteLinColors.LightInkSecondary,
    outline = ObteLinColors.LightOutline,
    error = ObteLinColors.LightError,
)

/**
 * Composable because resource fonts are loaded through Compose. Each of the seven Rubik files is
 * registered under its own weight, so every weight from Light to Black is drawn from its own file.
 */
@Composable
private fun rubik(): FontFamily = FontFamily(
    Font(Res.font.rubik_light, FontWeight.Light),
    Font(Res.font.rubik_regular, FontWeight.Normal),
    Font(Res.font.rubik_medium, FontWeight.Medium),
    Font(Res.font.rubik_semibold, FontWeight.SemiBold),
    Font(Res.font.rubik_bold, FontWeight.Bold),
    Font(Res.font.rubik_extrabold, FontWeight.ExtraBold),
    Font(Res.font.rubik_black, FontWeight.Black),
)

/**
 * Callers that keep a user choice pass it as darkTheme; otherwise the system setting decides.
 */
@Composable
fun ObteLinTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val family = rubik()
    // Starts from the Material 3 default scale, so sizes, weights and line heights stay as they
    // are and only the font family changes.
    val base = Typography()
    // Only the twelve styles listed get Rubik. displayMedium, displaySmall and headlineLarge are
    // left to Typography's defaults and keep the default family.
    val typography = Typography(
        displayLarge = base.displayLarge.copy(fontFamily = family),
        headlineMedium = base.headlineMedium.copy(fontFamily = family),
        headlineSmall = base.headlineSmall.copy(fontFamily = family),
        titleLarge = base.titleLarge.copy(fontFamily = family),
        titleMedium = base.titleMedium.copy(fontFamily = family),
        titleSmall = base.titleSmall.copy(fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontFamily = family),
        bodyMedium = base.bodyMedium.copy(fontFamily = family),
        bodySmall = base.bodySmall.copy(fontFamily = family),
        labelLarge = base.labelLarge.copy(fontFamily = family),
        labelMedium = base.labelMedium.copy(fontFamily = family),
        labelSmall = base.labelSmall.copy(fontFamily = family),
    )
    // Set before the content is composed, so the palette's theme-following names read the scheme in use.
    if (ObteLinColors.dark != darkTheme) ObteLinColors.dark = darkTheme
    // The scheme chosen here and ObteLinColors.dark set just above follow the same darkTheme, so
    // the palette's names and MaterialTheme.colorScheme agree.
    MaterialTheme(colorScheme = if (darkTheme) DarkScheme else LightScheme, typography = typography, content = content)
}

/** Read access to the current theme's colours, as `ObteLinTheme.colors.onSurface`. */
object ObteLinTheme {
    /**
     * Readable only during composition; it returns the scheme of the nearest MaterialTheme, which
     * is DarkScheme or LightScheme under ObteLinTheme.
     */
    val colors: ColorScheme
        @Composable get() = MaterialTheme.colorScheme
}
