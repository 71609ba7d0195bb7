/*
 * Draws one counter as two stacked texts: the number as a bold cyan headline, with its label below
 * in muted small type. Being a ColumnScope extension, it has to be called inside a Column, which
 * stacks the two lines.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.ui.theme.ObteLinColors

internal class UserManagerStatContent(private val value: Int, private val label: String) { // Pastille de compteur.

    @Composable
    fun ColumnScope.statcontent() {
        // The number is shown through toString, so it is not grouped or formatted.
        Text(value.toString(), fontWeight = FontWeight.Bold, color = ObteLinColors.cyan, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}
