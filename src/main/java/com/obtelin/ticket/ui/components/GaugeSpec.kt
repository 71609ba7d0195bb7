/*
 * Holds the data for one gauge: a fill fraction, a label, display text, and an optional accent
 * color.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.ui.graphics.Color

data class GaugeSpec(
    val fraction: Float,
    val label: String,
    val valueText: String,
    val accent: Color? = null,
)
