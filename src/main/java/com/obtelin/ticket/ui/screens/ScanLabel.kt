/*
 * Renders the scan action's label in Row content, passing French and English wording to
 * Strings.tr.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun RowScope.ScanLabel() =
    Text(Strings.tr("Analyser", "Scan"))
