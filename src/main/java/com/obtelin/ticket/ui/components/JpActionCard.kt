/*
 * Tone-coloured notices: JpActionCard (a title, a line and an optional button), JpBanner (one line
 * of text) and JpHealthStrip (a row of labelled values). The colour of each JpTone comes from
 * toneColor.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** The colour of a tone: Good is green, Warn amber, Bad red, Info cyan, Neutral muted. */
private fun toneColor(tone: JpTone): Color = when (tone) {
    JpTone.Good -> ObteLinColors.success
    JpTone.Warn -> ObteLinColors.amber
    JpTone.Bad -> ObteLinColors.error
    JpTone.Info -> ObteLinColors.cyan
    JpTone.Neutral -> ObteLinColors.textMuted
}

/**
 * A card tinted by its tone, with a title, an optional line and an optional button. Callers name
 * the line body, message, detail, subtitle or description, and the button text actionLabel or
 * buttonText; the button shows only when both a text and onAction are given.
 */
@Composable
fun JpActionCard(
    title: String,
    tone: JpTone = JpTone.Info,
    modifier: Modifier = Modifier,
    body: String? = null,
    message: String? = null,
    detail: String? = null,
    subtitle: String? = null,
    description: String? = null,
    actionLabel: String? = null,
    buttonText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val color = toneColor(tone)
    JpCard(
        modifier = modifier,
        color = color.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.4f)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs)) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = color)
                (body ?: message ?: detail ?: subtitle ?: description)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textSecondary)
                }
            }
            val label = actionLabel ?: buttonText
            if (label != null && onAction != null) {
                TextButton(onClick = onAction) { Text(label, color = color, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/** One line of text on a tinted card, red when danger is set. */
@Composable
fun JpBanner(text: String, modifier: Modifier = Modifier, danger: Boolean = false) {
    val color = if (danger) ObteLinColors.error else ObteLinColors.cyan
    JpCard(modifier = modifier, color = color.copy(alpha = 0.12f), contentPadding = ObteLinSpacing.sm) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = color)
    }
}

/** A row of small cells, each a value coloured by its tone over a muted label. */
@Composable
fun JpHealthStrip(items: List<HealthItem>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
    ) {
        items.forEach { item ->
            JpCard(
                modifier = Modifier.weight(1f),
                color = toneColor(item.tone).copy(alpha = 0.10f),
                contentPadding = ObteLinSpacing.sm,
                verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs),
            ) {
                Text(item.value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = toneColor(item.tone), maxLines = 1)
                Text(item.label, style = MaterialTheme.typography.labelSmall, color = ObteLinColors.textMuted, maxLines = 1)
            }
        }
    }
}
