/*
 * Lists every wizard option as a menu item. Clicking one passes its value to onSelect and then
 * closes the menu through the shared expanded state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Renderiza todas as opções de escolha do assistente. */
internal class TicketWizardMenuContent(
    private val options: List<TicketWizardOption>,
    private val onSelect: (String) -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.invoke() {
        options.forEach { option ->
            // A lambda do item é memorizada para evitar nova instância a cada redesenho.
            val enabled = option.enabled
            // Keyed on onSelect and option, so the handler is rebuilt only when either of them
            // changes.
            val onClick = remember(onSelect, option) {
                {
                    onSelect(option.value)
                    expanded.value = false
                }
            }
            // Disabled options stay in the list but cannot be clicked.
            DropdownMenuItem(
                text = { TicketWizardOptionText(option) },
                onClick = onClick,
                enabled = enabled
            )
        }
    }
}
