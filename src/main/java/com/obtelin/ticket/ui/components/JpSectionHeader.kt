/*
 * Section titles inside a screen: a bold title with an optional muted line under it.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Title of a section. Callers name the line under it subtitle, supporting or description, and a
 * few name the title text.
 */
@Composable
fun JpSectionHeader(
    title: String = "",
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    supporting: String? = null,
    description: String? = null,
    text: String? = null,
) {
    Column(modifier = modifier) {
        Text(
            text ?: title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        (subtitle ?: supporting ?: description)?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted)
        }
    }
}

/** A section title with no line under it. */
@Composable
fun JpSectionTitle(title: String, modifier: Modifier = Modifier) {
    JpSectionHeader(title = title, modifier = modifier)
}
