/*
 * The header at the top of a screen: an optional kicker line, a large title with an optional tag,
 * an optional subtitle, and slots for an icon before the title and actions after it.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Screen header. Callers name the leading slot leading or icon, and the trailing slot actions,
 * action, actionIcon, endContent, trailing or content (also given as a trailing lambda); every
 * slot that is given is drawn, in that order, at the end of the title row.
 */
@Composable
fun JpScreenHeader(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    kicker: String? = null,
    tag: String? = null,
    leading: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    actionIcon: (@Composable RowScope.() -> Unit)? = null,
    endContent: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        icon?.invoke()
        Column(modifier = Modifier.weight(1f)) {
            kicker?.let {
                Text(it, style = MaterialTheme.typography.labelMedium, color = ObteLinColors.cyan)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f, fill = false),
                )
                tag?.let { JpStatusChip(label = it, kind = JpStatusKind.Neutral) }
            }
            subtitle?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = ObteLinColors.textSecondary)
            }
        }
        actions?.invoke(this)
        action?.invoke(this)
        actionIcon?.invoke(this)
        endContent?.invoke(this)
        trailing?.invoke(this)
        content?.invoke(this)
    }
}

/** Screen header whose trailing part is a short text, such as a count. */
@Composable
fun JpScreenHeader(
    title: String,
    trailing: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    JpScreenHeader(title = title, subtitle = subtitle, modifier = modifier) {
        Text(trailing, style = MaterialTheme.typography.labelLarge, color = ObteLinColors.textMuted)
    }
}
