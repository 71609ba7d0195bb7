/*
 * Holds the app's fixed color palette as Compose Color constants, plus alias names that refer to
 * the same values.
 */
package com.obtelin.ticket.ui.theme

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

    // lowerCamel names of the palette colors, as most callers write them (the JVM getter names
    // would clash with the PascalCase ones, hence the @get:JvmName).
    @get:JvmName("navyDeepColor") val navyDeep = NavyDeep
    @get:JvmName("surfaceColor") val surface = Surface
    @get:JvmName("surfaceElevatedColor") val surfaceElevated = SurfaceElevated
    @get:JvmName("magentaColor") val magenta = Magenta
    @get:JvmName("magentaBrightColor") val magentaBright = MagentaBright
    @get:JvmName("successColor") val success = Success
    @get:JvmName("cyanColor") val cyan = Cyan
    @get:JvmName("textPrimaryColor") val textPrimary = TextPrimary
    @get:JvmName("textSecondaryColor") val textSecondary = TextSecondary
    @get:JvmName("textMutedColor") val textMuted = TextMuted
    @get:JvmName("outlineColor") val outline = Outline
    @get:JvmName("errorColor") val error = Error
    @get:JvmName("signalColor") val signal = Signal
    @get:JvmName("amberColor") val amber = Amber

    // Other names the screens use for palette colors.
    val primary = Cyan
    val secondary = MagentaBright
    val red = Error
    val danger = Error
    val green = Success
    val gray = TextMuted
    val deepBlue = NavyDeep
    val Primary400 = Cyan
    val Danger400 = Error
    val Neutral300 = TextSecondary
}
