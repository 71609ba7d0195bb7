/*
 * Draws three Canvas charts from plain lists. BarChart and HorizontalBars scale each TrendPoint
 * value against the list maximum and draw rounded rectangles. LiveSparkline plots two Long series
 * on one shared y scale. The two TrendPoint charts show a dash instead of a chart when their list
 * is empty. No state is kept, so every recomposition recomputes the scale from the current lists.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.domain.model.TrendPoint

/** 纵向柱状趋势图（Canvas，默认配色取 M3 primary）。 */
@Composable
fun BarChart(points: List<TrendPoint>, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    if (points.isEmpty()) {
        Text("—"); return
    }
    // The 1.0 floor keeps the divisor nonzero and stops small values from filling the chart:
    // values 0.2 and 0.5 reach 20% and 50% of the height, not full.
    val maxV = points.maxOf { it.value }.coerceAtLeast(1.0)
    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(modifier = Modifier.fillMaxWidth().height(150.dp)) {
            val n = points.size
            // The gap is 15% of one bar slot, capped at 3 px. With width 300 and 10 points the
            // slot is 30 and 15% is 4.5, so the gap is 3 and barW = (300 - 27) / 10 = 27.3.
            val gap = (size.width / n * 0.15f).coerceAtMost(3f)
            val barW = (size.width - gap * (n - 1)) / n
            points.forEachIndexed { i, p ->
                val h = (p.value / maxV).toFloat() * (size.height - 4f)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(i * (barW + gap), size.height - h),
                    size = Size(barW, h.coerceAtLeast(1f)),
                    cornerRadius = CornerRadius(4f, 4f),
                )
            }
        }
        // SpaceBetween puts the first and last labels at the edges. With more than two points a
        // middle label is added: for 5 points it is index 2.
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(points.first().label, style = MaterialTheme.typography.bodyLarge)
            if (points.size > 2) Text(points[points.size / 2].label, style = MaterialTheme.typography.bodyLarge)
            Text(points.last().label, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/** 横向排行条（默认配色取 M3 secondary）。 */
@Composable
fun HorizontalBars(
    points: List<TrendPoint>,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.secondary,
    suffix: String = "",
) {
    if (points.isEmpty()) {
        Text("—"); return
    }
    val maxV = points.maxOf { it.value }.coerceAtLeast(1.0)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        points.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 110 dp label column lines up the bars across rows, and the weighted
                // Box gives each bar the remaining width.
                Text(p.label, modifier = Modifier.width(110.dp), style = MaterialTheme.typography.bodyLarge)
                Box(modifier = Modifier.weight(1f).height(18.dp)) {
                    Canvas(modifier = Modifier.fillMaxWidth().height(18.dp)) {
                        // Width is proportional to value / maxV, and the 2 px floor below keeps
                        // zero entries visible.
                        val w = (p.value / maxV).toFloat() * size.width
                        drawRoundRect(
                            color = color,
                            topLeft = Offset(0f, 0f),
                            size = Size(w.coerceAtLeast(2f), size.height),
                            cornerRadius = CornerRadius(6f, 6f),
                        )
                    }
                }
                Text("  ${p.value.trimNumber()}$suffix", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * Whole values print without decimals. Others are truncated, not rounded, to two places: 2.999
 * becomes 299 / 100.0 = 2.99.
 */
private fun Double.trimNumber(): String =
    if (this == toLong().toDouble()) toLong().toString() else "${(this * 100).toLong() / 100.0}"

/**
 * 实时走势迷你折线图：down、up 两条折线，点之间用线段直连，
 * 下方填充半透明色块；y 轴按两组数据的最大值等比缩放。
 */
@Composable
fun LiveSparkline(
    down: List<Long>,
    up: List<Long>,
    modifier: Modifier = Modifier,
    height: Dp = 72.dp,
    downColor: Color = Color(0xFF22D3EE),
    upColor: Color = Color(0xFFE91E63),
) {
    // One maximum over both series keeps the two lines comparable. Empty lists or all-zero data
    // fall back to 1.
    val allMax = (down + up).maxOrNull()?.coerceAtLeast(1) ?: 1
    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        fun drawSeries(series: List<Long>, color: Color) {
            // At least two points are needed because stepX divides by size - 1.
            if (series.size < 2) return
            val stepX = size.width / (series.size - 1).toFloat()
            val path = Path()
            val fillPath = Path()
            series.forEachIndexed { i, v ->
                val x = i * stepX
                // The y axis is inverted, with 2 px headroom, so a value equal to allMax lands at
                // y = 2.
                val y = size.height - (v.toFloat() / allMax) * (size.height - 2f)
                if (i == 0) {
                    path.moveTo(x, y)
                    // The fill path starts at the bottom edge and rises to the first point. After
                    // the loop it drops to the bottom-right corner and closes.
                    fillPath.moveTo(x, size.height)
                    fillPath.lineTo(x, y)
                } else {
                    path.lineTo(x, y)
                    fillPath.lineTo(x, y)
                }
            }
            fillPath.lineTo(size.width, size.height)
            fillPath.close()
            // The fill is drawn before the stroke so the line sits on top. The up series is drawn
            // after the down series and overlaps it.
            drawPath(fillPath, color.copy(alpha = 0.18f))
            drawPath(path, color, style = Stroke(width = 3f, cap = StrokeCap.Round))
        }
        drawSeries(down, downColor)
        drawSeries(up, upColor)
    }
}
