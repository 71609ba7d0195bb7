/*
 * Renders one wizard choice as a read-only outlined field anchoring an exposed dropdown menu. The
 * shared expanded state opens that menu, and TicketWizardMenuContent lists the options and closes
 * it after a pick.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Traduz uma escolha do assistente em campo somente leitura com menu. */
internal class TicketWizardChoiceContent(
    private val value: String,
    private val enabled: Boolean,
    private val label: String,
    private val expanded: MutableState<Boolean>,
    private val options: List<TicketWizardOption>,
    private val onSelect: (String) -> Unit
) {
    /**
     * Must be called inside an ExposedDropdownMenuBox, because menuAnchor and ExposedDropdownMenu
     * come from its scope.
     */
    @Composable
    fun ExposedDropdownMenuBoxScope.invoke() {
        // O campo controlado pelo menu não é editável.
        val modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
            .fillMaxWidth()
        // Typed input is ignored; the field always shows the value given at construction.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = modifier,
            enabled = enabled,
            readOnly = true,
            label = { TicketWizardChoiceLabel(label) },
            trailingIcon = { TicketWizardChoiceTrailingIcon(enabled, expanded) }
        )
        // The menu opens only when expanded and enabled are both true, so a disabled field stays
        // closed even if expanded is still true; dismissing resets only expanded.
        ExposedDropdownMenu(
            expanded = expanded.value && enabled,
            onDismissRequest = { expanded.value = false }
        ) { menuContent() }
    }

    @Composable
    private fun ColumnScope.menuContent() {
        with(TicketWizardMenuContent(options, onSelect, expanded)) { invoke() }
    }
}
