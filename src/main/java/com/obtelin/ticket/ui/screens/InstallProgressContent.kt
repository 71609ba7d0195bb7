/*
 * Shows the current install stage, a rounded 8 dp progress bar and a percentage, all read from
 * caller-owned states that the install callback updates. The bar and the text share one animated
 * value.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.InstallProgressContent(
    stage: MutableState<String>,
    progress: MutableState<Float>
) {
    Text(stage.value, style = MaterialTheme.typography.titleSmall)
    // Animates toward each new progress value, so the bar and the percentage both move smoothly
    // and always show the same number.
    val pr by animateFloatAsState(progress.value, label = "install")
    LinearProgressIndicator(
        progress = { pr },
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(8.dp))
    )
    // Truncates the animated fraction, so 0.456 shows as 45 %. This assumes progress runs from 0
    // to 1.
    Text("${(pr * 100).toInt()} %",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium)
}
