/*
 * Renders the anchor field and the popup menu inside the exposed dropdown box. The field shows the
 * plan chosen in planFilter, falling back to the all-plans label, and its trailing icon is driven
 * by planMenu. The menu is open while planMenu is true and closes by resetting it on dismiss. It
 * lists an all-plans entry, then each plan; picking one sets planFilter and closes the menu.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.i18n.Strings

internal class PlanDropdownBoxContent(
    private val planFilter: MutableState<String?>,
    private val planMenu: MutableState<Boolean>,
    private val plans: List<String>,
) {
    @Composable
    operator fun invoke(box: ExposedDropdownMenuBoxScope): Unit = with(box) {
        // Read-only anchor: the text only shows the chosen plan, and edits are ignored.
        OutlinedTextField(
            value = planFilter.value ?: Strings.allPlans,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { Text(Strings.plans) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = planMenu.value) },
            shape = MaterialTheme.shapes.medium,
        )
        ExposedDropdownMenu(expanded = planMenu.value, onDismissRequest = { planMenu.value = false }) {
            // The first entry clears the filter; each other entry picks one plan. Both close the menu.
            DropdownMenuItem(text = { Text(Strings.allPlans) }, onClick = { planFilter.value = null; planMenu.value = false })
            plans.forEach { plan ->
                DropdownMenuItem(text = { Text(plan) }, onClick = { planFilter.value = plan; planMenu.value = false })
            }
        }
    }
}
