/*
 * Holds the app's fixed color palette as Compose Color constants, plus alias names that refer to
 * the same values; the lowerCamel names follow the theme in use (dark palette or light
 * counterparts).
 */
package com.obtelin.ticket.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object ObteLinColors {
    /**
     * Each literal is packed ARGB, so the leading FF byte makes every palette color fully opaque.
     */
    val NavyDeep = Color(0xFF060F18)
    val Navy = Color(0xFF0A1520)
    val Surface = Color(0xFF0F1C2A)
    val SurfaceElevated = Color(0xFF162638)
    val Magenta = Color(0xFFCC1E4A)
    val MagentaBright = Color(0xFFE91E63)
    val Success = Color(0xFF2FD39A)
    val Cyan = Color(0xFF3CC6EE)
    val CyanMuted = Color(0xFF0EA5C9)
    val TextPrimary = Color(0xFFF5F7FA)
    val TextSecondary = Color(0xFFA8B3C4)
    val TextMuted = Color(0xFF7A8799)
    val Outline = Color(0xFF223447)
    val Error = Color(0xFFFF5C7A)
    val Signal = Color(0xFF19C6A7)
    val Amber = Color(0xFFF5B841)
    val LightBackground = Color(0xFFF3F6F9)
    val LightSurface = Color(0xFFFFFFFF)
    val LightInk = Color(0xFF0A1628)
    val LightInkSecondary = Color(0xFF4A5B70)

    // Semantic aliases of the palette colors.
    val DeepTeal = NavyDeep
    /**
     * Each alias is set once from its source color at initialization, so it always equals that
     * color; for example, Ocean equals Surface.
     */
    val Ocean = Surface
    val Sky = Cyan
    val Mist = TextPrimary
    val Sand = LightBackground
    val Coral = Magenta
    val Ink = LightInk

    // lowerCamel names of the palette colors, as most callers write them. They follow the theme in
    // use ([dark], which ObteLinTheme sets), so that what is written or filled with them stays
    // readable on its surfaces: the dark palette under the dark scheme, the light scheme's colours
    // (ink, and accents dark enough for text on white) under the light one. [dark] is snapshot
    // state, so what reads them is drawn again when the theme changes. The JVM getter names would
    // clash with the PascalCase ones, hence the @get:JvmName.
    @get:JvmName("navyDeepColor") val navyDeep: Color get() = if (dark) NavyDeep else LightBackground
    @get:JvmName("surfaceColor") val surface: Color get() = if (dark) Surface else LightSurface
    @get:JvmName("surfaceElevatedColor") val surfaceElevated: Color get() = if (dark) SurfaceElevated else LightSurfaceElevated
    @get:JvmName("magentaColor") val magenta = Magenta
    @get:JvmName("magentaBrightColor") val magentaBright = MagentaBright
    @get:JvmName("successColor") val success: Color get() = if (dark) Success else LightSuccess
    @get:JvmName("cyanColor") val cyan: Color get() = if (dark) Cyan else LightCyan
    @get:JvmName("textPrimaryColor") val textPrimary: Color get() = if (dark) TextPrimary else LightInk
    @get:JvmName("textSecondaryColor") val textSecondary: Color get() = if (dark) TextSecondary else LightInkSecondary
    @get:JvmName("textMutedColor") val textMuted: Color get() = if (dark) TextMuted else LightInkMuted
    @get:JvmName("outlineColor") val outline: Color get() = if (dark) Outline else LightOutline
    @get:JvmName("errorColor") val error: Color get() = if (dark) Error else LightError
    @get:JvmName("signalColor") val signal: Color get() = if (dark) Signal else LightSignal
    @get:JvmName("amberColor") val amber: Color get() = if (dark) Amber else LightAmber

    // Other names the screens use for palette colors, following the theme as above.
    val primary: Color get() = cyan
    val secondary = MagentaBright
    val red: Color get() = error
    val danger: Color get() = error
    val green: Color get() = success
    val gray: Color get() = textMuted
    val deepBlue: Color get() = navyDeep
    val Primary400: Color get() = cyan
    val Danger400: Color get() = error
    val Neutral300: Color get() = textSecondary

    // The light scheme's counterparts of the surfaces, accents and muted text: the same hues, dark
    // enough to be read on white.
    val LightSurfaceElevated = Color(0xFFE7EDF3)
    val LightInkMuted = Color(0xFF5B6B7E)
    val LightCyan = Color(0xFF0A6C8A)
    val LightSuccess = Color(0xFF0B7A57)
    val LightSignal = Color(0xFF0B7D69)
    val LightAmber = Color(0xFF8F5E00)
    val LightError = Color(0xFFC0243F)
    val LightOutline = Color(0xFF9AA8B8)

    /** True while the dark scheme is in use; ObteLinTheme keeps it in step. */
    var dark: Boolean by mutableStateOf(true)
        internal set
}
