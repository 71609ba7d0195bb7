/*
 * A small terminal-looking box that shows a RouterOS command and, under it, the error it gave.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Draws title as a prompt line and, only when error is non-null, a second line under it in the
 * error colour; with a null error the box holds just the prompt line.
 */
@Composable
fun MikroTikTerminal(title: String, error: String?, modifier: Modifier = Modifier) {
    // The clip comes before the background so the navy fill follows the small shape's outline, and
    // the padding comes last so it insets the text inside that fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(ObteLinColors.navyDeep)
            .padding(ObteLinSpacing.sm),
    ) {
        // The "> " prefix is added here, so title is shown after it exactly as passed.
        Text("> $title", fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.signal)
        error?.let {
            Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.error)
        }
    }
}
