/*
 * Shows a localized section header with the size of the given rule list.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

@Composable
fun RulesCountHeader(shown: List<Map<String, String>>) {
    // The count is of the list passed in, so a filtered list shows its filtered size.
    JpSectionHeader(Strings.tr("Règles (${shown.size})", "Rules (${shown.size})"))
}
