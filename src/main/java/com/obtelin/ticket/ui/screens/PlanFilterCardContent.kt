/*
 * Fills the filter card with an optional plan dropdown followed by a full-width search field. The
 * dropdown appears only when plans is non-empty. Its open state lives in planMenu, and the choice
 * is handled by PlanDropdownBoxContent through planFilter. The search field shows query and writes
 * every edit back to it, so anything reading query sees the text as typed.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.i18n.Strings

internal class PlanFilterCardContent(
    private val plans: List<String>,
    private val planMenu: MutableState<Boolean>,
    private val planFilter: MutableState<String?>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // With an empty plans list the search field follows directly.
        if (plans.isNotEmpty()) {
            // Opening and closing go through planMenu: the box reports the wanted state, which is
            // stored and read back as expanded.
            ExposedDropdownMenuBox(expanded = planMenu.value, onExpandedChange = { planMenu.value = it }) {
                PlanDropdownBoxContent(planFilter, planMenu, plans)(this)
            }
        }
        // Every edit is copied into query.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.search) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
    }
}
