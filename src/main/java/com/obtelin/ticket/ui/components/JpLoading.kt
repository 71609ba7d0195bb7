/*
 * Progress indicators: a spinner (JpLoader), a spinner with a line of text (JpLoadingState), a card
 * that shows while work runs (JpLoadingCard), a titled progress bar (JpStageProgress) and the small
 * animated indicator that stands for the bundled animations (JpLottie).
 */
package com.obtelin.ticket.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** A spinner of the given size. */
@Composable
fun JpLoader(modifier: Modifier = Modifier, size: Dp = 40.dp) {
    CircularProgressIndicator(modifier = modifier.size(size), color = ObteLinColors.cyan, strokeWidth = 3.dp)
}

/** A spinner with a message beside it. */
@Composable
fun JpLoadingState(message: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JpLoader(size = 22.dp)
        Text(message, style = MaterialTheme.typography.bodyMedium, color = ObteLinColors.textSecondary)
    }
}

/**
 * A card with a spinner, a title and an optional muted line, shown only while visible is true.
 * Callers name the title text, title, message or label, and the line under it subtitle or
 * description. text comes second because one caller names it and then passes the line positionally.
 */
@Composable
fun JpLoadingCard(
    visible: Boolean,
    text: String? = null,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    title: String = "",
    message: String? = null,
    label: String? = null,
    description: String? = null,
) {
    AnimatedVisibility(visible = visible, modifier = modifier) {
        JpCard(color = ObteLinColors.surfaceElevated) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                JpLoader(size = 24.dp)
                Column {
                    Text(
                        message ?: text ?: label ?: title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    (subtitle ?: description)?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted)
                    }
                }
            }
        }
    }
}

/**
 * A title over a progress bar: a determinate bar when progress is given, an indeterminate one when
 * it is null. Callers name the title label, text or stage, the fraction progress or fraction, and
 * the line under the bar caption or detail.
 */
@Composable
fun JpStageProgress(
    title: String? = null,
    progress: Float? = null,
    modifier: Modifier = Modifier,
    caption: String? = null,
    detail: String? = null,
    label: String? = null,
    text: String? = null,
    stage: String? = null,
    fraction: Float? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs),
    ) {
        (title ?: label ?: text ?: stage)?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
        val value = progress ?: fraction
        if (value != null) {
            LinearProgressIndicator(
                progress = { value.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = ObteLinColors.cyan,
            )
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = ObteLinColors.cyan)
        }
        (caption ?: detail)?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted)
        }
    }
}

/**
 * Stands for the bundled animation [anim]: no animation player is in the build, so this draws a
 * small arc that sweeps round, iterations times (forever by default), and then stays full. Forever
 * runs as an infinite transition, which Compose treats as endless (it does not keep a screen busy).
 */
@Composable
fun JpLottie(anim: JpAnim, modifier: Modifier = Modifier, iterations: Int = Int.MAX_VALUE) {
    val forever = iterations == Int.MAX_VALUE
    val sweep = remember(anim) { Animatable(0f) }
    if (!forever) LaunchedEffect(anim, iterations) {
        repeat(iterations) {
            sweep.snapTo(0f)
            sweep.animateTo(1f, tween(1200, easing = LinearEasing))
        }
    }
    val turn = if (forever) {
        rememberInfiniteTransition(label = "JpLottie")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "sweep").value
    } else sweep.value
    val color = if (anim == JpAnim.Success) ObteLinColors.success else ObteLinColors.cyan
    Canvas(modifier = modifier.size(36.dp)) {
        val stroke = size.minDimension / 10f
        drawArc(
            color = color.copy(alpha = 0.2f), startAngle = 0f, sweepAngle = 360f, useCenter = false,
            style = Stroke(stroke),
        )
        drawArc(
            // Forever: a quarter arc going round. Counted: the arc grows to a full circle.
            color = color, startAngle = -90f + 360f * turn,
            sweepAngle = if (forever) 90f else 90f + 270f * turn, useCenter = false, style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}
