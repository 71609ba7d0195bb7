/*
 * Plain lists of objects: JpObjectList lays out one row per item with the item's optional action
 * button, JpListRow is such a row (a title, a muted line or cells, and a status chip), and
 * JpPrimaryRow is a clickable row with a title, a muted line and a trailing slot.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** Status families of [JpStatus]. */
enum class StatusKind { OK, WARN, INFO }

/** A status shown as a chip on a [JpListRow]. */
data class JpStatus(val label: String, val kind: StatusKind)

/** An action button offered on a row of [JpObjectList]. */
data class JpListAction(val label: String, val color: Color, val onClick: () -> Unit)

/**
 * One row per item, keyed by key, each followed by the item's action when itemActions gives one.
 * headers, when given, are shown as a muted line above the rows; empty is shown when there are no
 * items; onRetry adds a refresh button at the top right.
 */
@Composable
fun <T> JpObjectList(
    items: List<T>,
    key: (T) -> Any,
    modifier: Modifier = Modifier,
    headers: List<String>? = null,
    empty: String? = null,
    onRetry: (() -> Unit)? = null,
    itemActions: (T) -> JpListAction? = { null },
    row: @Composable (T) -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        if (headers != null || onRetry != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    headers.orEmpty().joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    color = ObteLinColors.textMuted,
                )
                onRetry?.let { retry ->
                    IconButton(onClick = retry) { Icon(Icons.Filled.Refresh, contentDescription = null) }
                }
            }
        }
        if (items.isEmpty()) {
            empty?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted) }
        }
        items.forEach { item ->
            androidx.compose.runtime.key(key(item)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) { row(item) }
                    itemActions(item)?.let { action ->
                        TextButton(onClick = action.onClick) { Text(action.label, color = action.color) }
                    }
                }
            }
        }
    }
}

/** A row with a title, then a muted line (secondary, or the cells joined), and a status chip. */
@Composable
fun JpListRow(
    primary: String,
    modifier: Modifier = Modifier,
    secondary: String? = null,
    cells: List<String>? = null,
    status: JpStatus? = null,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(primary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            (secondary ?: cells?.joinToString(" · "))?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted)
            }
        }
        status?.let {
            JpStatusChip(
                label = it.label,
                kind = when (it.kind) {
                    StatusKind.OK -> JpStatusKind.Active
                    StatusKind.WARN -> JpStatusKind.Warning
                    StatusKind.INFO -> JpStatusKind.Completed
                },
            )
        }
    }
}

/** A clickable row with a title, a muted line and a trailing slot. */
@Composable
fun JpPrimaryRow(
    primary: String,
    secondary: String? = null,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            secondary?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted) }
        }
        trailing?.invoke()
    }
}
