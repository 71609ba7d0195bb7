/*
 * Picks the button label from allSelected, offering to clear when everything is selected and to
 * select all otherwise, with French and English text passed to Strings.tr.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.i18n.Strings

internal class SelectAllLabel(
    private val allSelected: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(Strings.tr(if (allSelected) "Tout désélectionner" else "Tout sélectionner", if (allSelected) "Clear selection" else "Select all"))
    }
}
