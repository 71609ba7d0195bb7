/*
 * Holds the data for one gauge: a fill fraction, a label, display text, and an optional accent
 * color. Some callers name the fraction progress; it then takes the place of fraction.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.ui.graphics.Color

data class GaugeSpec(
    val fraction: Float = 0f,
    val label: String,
    val value: String,
    val accent: Color? = null,
    val progress: Float? = null,
)
