/*
 * A row of small buttons or chips that wraps onto more lines when they do not fit.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.obtelin.ticket.ui.theme.ObteLinSpacing

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompactButtonRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
    ) { content() }
}
