/*
 * Renders a live network dashboard card in Compose: a pulsing live badge, a ring counter of
 * connected clients, today's revenue, current download and upload rates, a smoothed traffic chart,
 * CPU and memory gauges, and a ranked bar list of the heaviest users. The caller passes `downHistory` and
 * `upHistory` as histories of byte-per-second samples. The last element of each history becomes the
 * current rate, and TrafficArea draws the whole history against a shared, animated peak. Every
 * number goes through animate*AsState, so each recomposition with new values animates from the
 * value shown before. The helpers turn byte counts into binary-unit strings (o, Ko, Mo, Go) or
 * into decimal megabits.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Uses 1024 steps and truncates instead of rounding. Megabytes keep one decimal by truncating the
 * value times 10: 1,600,000 B/s gives 1.525…, then 15, then "1.5 Mo/s". Kilobytes keep no decimal:
 * 2,500 gives "2 Ko/s". Negative input is clamped and gives "0 o/s".
 */
fun formatRate(bytesPerSec: Long): String {
    val v = bytesPerSec.coerceAtLeast(0).toDouble()
    return when {
        v >= 1024 * 1024 -> "${((v / 1048576.0) * 10).toLong() / 10.0} Mo/s"
        v >= 1024 -> "${(v / 1024).toLong()} Ko/s"
        else -> "${v.toLong()} o/s"
    }
}

/**
 * Converts bytes per second to decimal megabits (×8 / 1,000,000). From 10 upward it shows a whole
 * number, below that one truncated decimal: 2,000,000 B/s gives 16.0, shown as "16 Mb/s";
 * 1,000,000 B/s gives 8.0, shown as "8.0 Mb/s".
 */
fun formatMbps(bytesPerSec: Long): String {
    val mb = bytesPerSec.coerceAtLeast(0) * 8.0 / 1_000_000.0
    return if (mb >= 10) "${mb.toLong()} Mb/s" else "${((mb * 10).toLong()) / 10.0} Mb/s"
}

/**
 * Hero "en direct" : connexions clients, débits descendant/montant (chiffres +
 * courbe), recette du jour, ressources matériel (CPU/mémoire) et le
 * palmarès des plus gros consommateurs du réseau.
 */
@Composable
fun LiveDashboardHero(
    usersOnline: Int?,
    downHistory: List<Long>,
    upHistory: List<Long>,
    cpuPercent: Int?,
    ramPercent: Int?,
    todayRevenue: Double,
    currency: String,
    topUsers: List<LiveUser>,
    viaVpn: Boolean,
    modifier: Modifier = Modifier,
) {
    // The infinite transition moves the red dot's alpha between 0.35 and 1 and back, 900 ms each
    // way, for as long as the card stays in composition.
    val pulse = rememberInfiniteTransition(label = "live")
    val dotAlpha by pulse.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
        label = "dot"
    )
    // A null `online` animates as 0. The text below still shows an ellipsis because it checks
    // `online` itself, so the count-up starts from 0 once the first value arrives.
    val onlineAnim by animateIntAsState(
        targetValue = usersOnline ?: 0,
        animationSpec = tween(700, easing = FastOutSlowInEasing),
        label = "online"
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF0E2233),
                        Color(0xFF0A1824),
                        Color(0xFF14142A),
                    )
                )
            )
            .border(1.dp, ObteLinColors.signal.copy(alpha = 0.18f), RoundedCornerShape(24.dp))
            .padding(ObteLinSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)
    ) {
        // En-tête live.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(ObteLinColors.error.copy(alpha = dotAlpha))
            )
            Spacer(Modifier.width(6.dp))
            Text(
                Strings.tr("EN DIRECT", "LIVE"),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
            Spacer(Modifier.weight(1f))
            // The refresh-interval caption is fixed text chosen only by `remote`; this composable
            // does no polling of its own.
            Text(
                if (viaVpn) Strings.tr("À distance · toutes les 6 s", "Remote · every 6 s")
                else Strings.tr("Local · toutes les 2 s", "Local · every 2 s"),
                color = ObteLinColors.textMuted, fontSize = 11.sp
            )
        }

        // Connexions + recette.
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            // Compteur connexions avec anneau.
            val ringFill = ((usersOnline ?: 0) / 50f).coerceIn(0.04f, 1f)
            // The ring counts 50 connections as full and is clamped to at least 4%, so an empty
            // ring still shows a stub. For example, 12 online gives 0.24, about 86° of sweep, and
            // 80 online is clamped to 1.
            val ringAnim by animateFloatAsState(ringFill, animationSpec = tween(900), label = "ring")
            Box(modifier = Modifier.size(92.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(92.dp)) {
                    drawArc(
                        color = Color.White.copy(alpha = 0.07f), startAngle = 0f, sweepAngle = 360f,
                        useCenter = false, style = Stroke(9.dp.toPx())
                    )
                    // Starting at -90° makes the arc grow clockwise from the top. The first
                    // drawArc is the faint full-circle track underneath it.
                    drawArc(
                        brush = Brush.sweepGradient(listOf(ObteLinColors.signal, ObteLinColors.cyan, ObteLinColors.signal)),
                        startAngle = -90f, sweepAngle = 360f * ringAnim, useCenter = false,
                        style = Stroke(9.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Keyed on the animated integer, so each intermediate value of the 700 ms
                    // count-up slides in from above while the previous one slides out below.
                    AnimatedContent(
                        targetState = onlineAnim,
                        transitionSpec = { (slideInVertically { -it / 2 } + fadeIn()) togetherWith (slideOutVertically { it / 2 } + fadeOut()) },
                        label = "count"
                    ) { v ->
                        Text(
                            if (usersOnline == null) "…" else v.toString(),
                            color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black
                        )
                    }
                    Text(Strings.tr("connectés", "online"), color = ObteLinColors.textSecondary, fontSize = 11.sp)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(Strings.tr("Recette du jour", "Today's revenue"), color = ObteLinColors.textSecondary, fontSize = 12.sp)
                // Revenue is animated as a Float over 900 ms from the previous total and then
                // formatted by ActivityAssistant.formatAmount, followed by the currency.
                val revAnim by animateFloatAsState(todayRevenue.toFloat(), animationSpec = tween(900, easing = FastOutSlowInEasing), label = "rev")
                Text(
                    "${ActivityAssistant.formatAmount(if (revAnim == todayRevenue.toFloat()) todayRevenue else revAnim.toDouble())} $currency",
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold
                )
                // Débits courants descendant/montant.
                Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
                    // The newest sample of each history is the current rate; an empty history
                    // shows 0 Mb/s.
                    RatePill(label = "↓", value = downHistory.lastOrNull() ?: 0L, color = ObteLinColors.cyan)
                    RatePill(label = "↑", value = upHistory.lastOrNull() ?: 0L, color = ObteLinColors.magentaBright)
                }
            }
        }

        // Courbe de trafic.
        TrafficArea(
            download = downHistory,
            upload = upHistory,
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md), verticalAlignment = Alignment.Top) {
            Legend(Strings.tr("Téléchargement des clients", "Client download"), ObteLinColors.cyan)
            Legend(Strings.tr("Envoi", "Upload"), ObteLinColors.magentaBright)
        }

        // Ressources matériel.
        if (cpuPercent != null || ramPercent != null) {
            // Shown only when at least one metric is present. Each gauge has weight 1, so a single
            // gauge spans the full row.
            Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                if (cpuPercent != null) MiniGauge("CPU", cpuPercent, modifier = Modifier.weight(1f))
                if (ramPercent != null) MiniGauge(Strings.tr("Mémoire", "Memory"), ramPercent, modifier = Modifier.weight(1f))
            }
        }

        // Palmarès consommateurs.
        if (topUsers.isNotEmpty()) {
            Text(Strings.tr("Plus gros consommateurs", "Top consumers"), color = ObteLinColors.textSecondary, fontSize = 12.sp)
            // Bars are sized relative to the largest user. The maximum is floored at 1, so
            // all-zero users do not divide by zero. For example, 300 MB against a top of 1.2 GB
            // gives a bar 0.25 wide, and the 3% minimum keeps a visible stub.
            val max = (topUsers.maxOfOrNull { it.bytes } ?: 1L).coerceAtLeast(1L)
            val palette = listOf(ObteLinColors.signal, ObteLinColors.cyan, ObteLinColors.amber)
            // Animation state follows list position. When the ranking reorders, a row's bar
            // animates from the fraction its previous occupant had.
            topUsers.forEachIndexed { i, u ->
                val frac by animateFloatAsState(
                    (u.bytes.toFloat() / max).coerceIn(0.03f, 1f),
                    animationSpec = tween(800), label = "u$i"
                )
                // The first three ranks get signal, cyan and amber; any later rank falls back to
                // cyan.
                val col = palette.getOrElse(i) { ObteLinColors.cyan }
                Column {
                    Row {
                        Text(u.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                        Text(formatVolume(u.bytes), color = col, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Box(Modifier.fillMaxWidth().height(5.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.06f))) {
                        Box(
                            Modifier
                                .fillMaxWidth(frac)
                                .height(5.dp)
                                .clip(CircleShape)
                                .background(col)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses the same truncation as formatRate, plus a Go tier with two decimals: 1,610,612,736 bytes
 * gives "1.5 Go", and 5,000,000 bytes gives 4.768…, shown as "4.7 Mo".
 */
fun formatVolume(bytes: Long): String {
    val v = bytes.coerceAtLeast(0).toDouble()
    return when {
        v >= 1024.0 * 1024 * 1024 -> "${((v / 1073741824.0) * 100).toLong() / 100.0} Go"
        v >= 1024 * 1024 -> "${((v / 1048576.0) * 10).toLong() / 10.0} Mo"
        v >= 1024 -> "${(v / 1024).toLong()} Ko"
        else -> "${v.toLong()} o"
    }
}

/**
 * Pill tinted with the series colour at 14% alpha, showing the arrow label and the rate converted
 * to megabits by formatMbps.
 */
@Composable
private fun RatePill(label: String, value: Long, color: Color) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(4.dp))
        Text(formatMbps(value), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A short coloured bar with a muted label, using the same colours as the chart series.
 */
@Composable
private fun Legend(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(14.dp, 3.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, color = ObteLinColors.textMuted, fontSize = 11.sp)
    }
}

@Composable
private fun MiniGauge(label: String, percent: Int, modifier: Modifier = Modifier) {
    // Only the arc fraction is clamped to 0–100; the colour thresholds and the printed percentage
    // use the raw value.
    val anim by animateFloatAsState(percent.coerceIn(0, 100) / 100f, animationSpec = tween(800), label = label)
    // 85 and above is red (error), 65 to 84 is amber, anything lower is signal.
    val color = when {
        percent >= 85 -> ObteLinColors.error
        percent >= 65 -> ObteLinColors.amber
        else -> ObteLinColors.signal
    }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(Modifier.size(34.dp)) {
            // The 270° arc starts at 135°, which leaves the gap at the bottom. The coloured sweep
            // on top scales with the animated fraction.
            drawArc(Color.White.copy(alpha = 0.08f), startAngle = 135f, sweepAngle = 270f, useCenter = false, style = Stroke(5.dp.toPx(), cap = StrokeCap.Round))
            drawArc(color, startAngle = 135f, sweepAngle = 270f * anim, useCenter = false, style = Stroke(5.dp.toPx(), cap = StrokeCap.Round))
        }
        Column {
            Text(label, color = ObteLinColors.textSecondary, fontSize = 11.sp)
            Text("$percent %", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Aire de trafic lissée (Bézier) : téléchargement (cyan) et envoi (rose). */
@Composable
fun TrafficArea(download: List<Long>, upload: List<Long>, modifier: Modifier = Modifier) {
    // One peak is shared by both series so their heights can be compared. It is floored at 16
    // KiB/s so that near-idle traffic is not stretched to full height: a maximum of 4,000 B/s
    // still scales against 16,384.
    val peak = (download.maxOrNull() ?: 0L).coerceAtLeast(upload.maxOrNull() ?: 0L).coerceAtLeast(16 * 1024L)
    // The vertical scale animates over 600 ms, so both curves rescale smoothly when the peak
    // changes.
    val maxVal by animateFloatAsState(peak.toFloat(), animationSpec = tween(600, easing = FastOutSlowInEasing), label = "scale")
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // Grille horizontale.
            for (i in 1..3) {
                // Three faint lines at quarter, half and three-quarter height.
                val y = h * i / 4f
                drawLine(Color.White.copy(alpha = 0.05f), Offset(0f, y), Offset(w, y), strokeWidth = 1f)
            }
            // Upload is drawn first so the download series lies on top of it.
            drawTrafficSeries(upload, ObteLinColors.magentaBright, maxVal, w, h)
            drawTrafficSeries(download, ObteLinColors.cyan, maxVal, w, h)
        }
        // The placeholder appears only when neither series has two points, the minimum
        // drawTrafficSeries needs. Otherwise the animated peak is printed in Mb/s at the top right
        // as the scale.
        if (download.size < 2 && upload.size < 2) {
            Text(Strings.tr("Mesure du trafic en cours…", "Measuring traffic…"), modifier = Modifier.align(Alignment.Center), color = ObteLinColors.textMuted, fontSize = 12.sp)
        } else {
            // Échelle (pic) en haut à droite.
            Text(formatMbps(maxVal.toLong()), modifier = Modifier.align(Alignment.TopEnd), color = ObteLinColors.textMuted, fontSize = 10.sp)
        }
    }
}

private fun DrawScope.drawTrafficSeries(series: List<Long>, color: Color, maxVal: Float, w: Float, h: Float) {
    if (series.size < 2) return
    // The x axis has 40 fixed slots, which makes 39 gaps across the width. Series are
    // right-aligned through start = 40 - size, so a 10-sample series begins at slot 30 and ends at
    // the right edge. With more than 40 samples, start is negative and the oldest points land left
    // of the canvas.
    val step = w / (40f - 1f)
    val start = 40 - series.size
    val pts = series.mapIndexed { i, v ->
        val x = (start + i) * step
        // Maps 0..maxVal from the bottom to the top with a 3 px margin at each edge. Samples above
        // the animated scale are pinned to the top while the scale catches up.
        val y = h - ((v / maxVal).coerceIn(0f, 1f)) * (h - 6f) - 3f
        Offset(x, y)
    }
    val curve = Path().apply {
        moveTo(pts[0].x, pts[0].y)
        for (i in 1 until pts.size) {
            val prev = pts[i - 1]
            val cur = pts[i]
            val mx = (prev.x + cur.x) / 2f
            // Both control points sit at the horizontal midpoint, so the curve is flat at every
            // sample and never overshoots vertically between two points.
            cubicTo(mx, prev.y, mx, cur.y, cur.x, cur.y)
        }
    }
    // The fill reuses the curve and closes it down to the bottom edge under the last and first
    // points. The gradient then fades it from 35% alpha to transparent.
    val fill = Path().apply {
        addPath(curve)
        lineTo(pts.last().x, h)
        lineTo(pts.first().x, h)
        close()
    }
    drawPath(fill, brush = Brush.verticalGradient(listOf(color.copy(alpha = 0.35f), color.copy(alpha = 0f))))
    drawPath(curve, color = color, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
    // Point de tête (dernier échantillon) en surbrillance.
    drawCircle(color, radius = 4.dp.toPx(), center = pts.last())
    // A larger circle at 25% alpha is drawn over the solid 4 dp dot, which gives the newest sample
    // a halo.
    drawCircle(color.copy(alpha = 0.25f), radius = 9.dp.toPx(), center = pts.last())
}
