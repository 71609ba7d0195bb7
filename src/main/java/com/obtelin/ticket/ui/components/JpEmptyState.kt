/*
 * What a list shows when it has nothing: an optional illustration, a title, a muted explanation
 * and an optional button.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Empty state. Callers name the explanation subtitle, message, hint, description or body, the
 * button text actionLabel or actionText, and the picture illustration or illustrationRes. The
 * button shows only when both a text and onAction are given.
 */
@Composable
fun JpEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    message: String? = null,
    hint: String? = null,
    description: String? = null,
    body: String? = null,
    actionLabel: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    illustration: DrawableResource? = null,
    illustrationRes: DrawableResource? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
    ) {
        (illustration ?: illustrationRes)?.let {
            Image(painterResource(it), contentDescription = null, modifier = Modifier.size(120.dp))
        }
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface,
        )
        (subtitle ?: message ?: hint ?: description ?: body)?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, color = ObteLinColors.textMuted)
        }
        val buttonText = actionLabel ?: actionText
        if (buttonText != null && onAction != null) {
            OutlinedButton(onClick = onAction, shape = MaterialTheme.shapes.medium) { Text(buttonText) }
        }
    }
}
