/*
 * Renders the progress header of an automatic router setup run: a title and done/total count
 * beside a spinner or one-shot success animation, then an animated linear progress bar. The title
 * and icon switch on the running flag, and the bar color switches on whether any step failed.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.components.JpAnim
import com.obtelin.ticket.ui.components.JpLottie
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Run panel content — header with animation + progress bar.
 */
@Composable
internal fun ColumnScope.RunPanelContent(
    done: Int, total: Int, failed: Int, running: Boolean,
    steps: List<RouterAutoSetup.Step>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            val title = if (running) {
                // While running, the title is the first step whose status is RUNNING, falling back
                // to a preparing message when none is running yet.
                steps.firstOrNull { it.status == RouterAutoSetup.StepStatus.RUNNING }?.title
                    ?: Strings.tr("Préparation…", "Preparing…")
            } else if (failed == 0) {
                Strings.tr("Routeur configuré 🎉", "Router configured 🎉")
            } else {
                Strings.tr(
                    "Terminé avec $failed point(s) à revoir",
                    "Finished with $failed issue(s)",
                )
            }
            Text(title, fontWeight = FontWeight.Bold,
                 style = MaterialTheme.typography.titleMedium)
            Text("$done / $total", color = MaterialTheme.colorScheme.onSurfaceVariant,
                 style = MaterialTheme.typography.labelMedium)
        }
        // The success animation plays once whenever the run has stopped, even when failed is above
        // zero.
        if (running) CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
        else JpLottie(JpAnim.Success, Modifier.size(48.dp), iterations = 1)
    }
    // Progress is done over total as floats, so 3 of 4 gives 0.75, and the bar eases toward each
    // new value.
    val progress by animateFloatAsState(done.toFloat() / total, label = "run")
    // The bar is green only with zero failures and amber otherwise, during the run too.
    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(8.dp)),
        color = if (failed == 0) ObteLinColors.success else ObteLinColors.amber,
    )
}
