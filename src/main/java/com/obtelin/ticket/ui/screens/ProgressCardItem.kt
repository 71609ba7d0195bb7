/*
 * Shows one progress card with a single-line stage label, a smoothly animated bar and a
 * whole-number percentage. The bar and the percentage both read the same animated value, so they
 * always agree.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.components.JpCard

@Composable
internal fun ProgressCard(progress: Float, stage: String) {
    JpCard {
        Text(stage, style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The value animates toward each new progress instead of jumping to it. The bar and the
        // text read this animated value, not the raw argument.
        val anim by animateFloatAsState(progress, label = "files")
        LinearProgressIndicator(
            progress = { anim },
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(8.dp)),
        )
        // The percentage is truncated, not rounded: anim 0.456 gives 45.6, which becomes "45 %".
        Text("${(anim * 100).toInt()} %", style = MaterialTheme.typography.labelMedium)
    }
}
