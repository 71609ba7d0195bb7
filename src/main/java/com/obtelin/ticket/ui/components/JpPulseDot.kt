/*
 * Draws a small round status dot that pulses in opacity while active and shows dimmed in a muted
 * color while inactive, plus a pill that pairs the dot with a label. JpReachPill passes its active
 * flag straight to JpPulseDot and colors its text with the same success/muted pair, so dot and
 * label always agree.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
fun JpPulseDot(
    active: Boolean = false,
    modifier: Modifier = Modifier,
    size: Dp = 10.dp,
    activeColor: Color = ObteLinColors.success,
    inactiveColor: Color = ObteLinColors.textMuted,
    // Other names callers use: color for activeColor, pulsing for active. The dot draws no glow,
    // so glowColor is accepted and not drawn.
    color: Color? = null,
    glowColor: Color? = null,
    pulsing: Boolean? = null,
) {
    val on = pulsing ?: active
    // The transition runs whether or not the dot is active, so switching active on joins the pulse
    // mid-cycle rather than restarting it.
    val transition = rememberInfiniteTransition(label = "pulseDot")
    // Alpha rises from 0.35 to 1 over 900 ms and then reverses, so one bright-to-dim cycle takes
    // 1800 ms.
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )
    // A change of active fades the color over the default animation rather than switching at once.
    val dotColor by animateColorAsState(
        targetValue = if (on) color ?: activeColor else inactiveColor,
        label = "dotColor"
    )
    Box(
        modifier = modifier
            .size(size)
            .alpha(if (on) pulseAlpha else 0.5f)
            .clip(CircleShape)
            .background(dotColor)
    )
}

@Composable
fun JpReachPill(
    label: String,
    active: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At 9 dp the dot is slightly smaller than the 10 dp default.
        JpPulseDot(active = active, size = 9.dp)
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (active) ObteLinColors.success else ObteLinColors.textMuted,
            fontWeight = FontWeight.Medium
        )
    }
}
