/*
 * Shows the shared console output state as small monospace text that fills the width, is at least
 * 160 dp tall and scrolls vertically; while the state is blank it shows the Strings placeholder
 * instead.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.i18n.Strings

@Composable
private fun ColumnScope.SshOutputContent(output: MutableState<String>) {
    // ifBlank also treats whitespace-only output, such as just newlines, as empty, so the
    // placeholder appears then too.
    val outputText = output.value.ifBlank { Strings.consoleOutput }
    Text(
        text = outputText,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .verticalScroll(rememberScrollState()),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface,
        fontFamily = FontFamily.Monospace,
    )
}
