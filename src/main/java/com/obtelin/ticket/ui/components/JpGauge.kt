/*
 * Round gauges: JpGauge draws one ring filled to a fraction with a text in its centre and a label
 * under it, and JpGaugeRow lays out several GaugeSpec gauges side by side.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** A ring filled clockwise from the top to value (0..1), centerText inside and label below. */
@Composable
fun JpGauge(
    value: Float,
    label: String,
    centerText: String,
    modifier: Modifier = Modifier,
    color: Color = ObteLinColors.cyan,
    size: Dp = 72.dp,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(size)) {
                val stroke = Stroke(width = 7.dp.toPx(), cap = StrokeCap.Round)
                drawArc(color.copy(alpha = 0.15f), startAngle = 0f, sweepAngle = 360f, useCenter = false, style = stroke)
                drawArc(color, startAngle = -90f, sweepAngle = 360f * value.coerceIn(0f, 1f), useCenter = false, style = stroke)
            }
            Text(centerText, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        }
        Text(label, style = MaterialTheme.typography.labelMedium, color = ObteLinColors.textMuted)
    }
}

/**
 * Gauges side by side, each taking an equal share of the width. A gauge without an accent is
 * green below 65 %, amber up to 85 % and red above.
 */
@Composable
fun JpGaugeRow(gauges: List<GaugeSpec>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        gauges.forEach { g ->
            val fraction = g.progress ?: g.fraction
            val color = g.accent ?: when {
                fraction >= 0.85f -> ObteLinColors.error
                fraction >= 0.65f -> ObteLinColors.amber
                else -> ObteLinColors.success
            }
            JpGauge(
                value = fraction,
                label = g.label,
                centerText = g.value,
                color = color,
                modifier = Modifier.weight(1f),
                size = 64.dp,
            )
        }
    }
}
