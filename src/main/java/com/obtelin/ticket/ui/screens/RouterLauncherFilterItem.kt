/*
 * Draws a search field above a row of three status chips, writing straight into the two
 * MutableState holders the caller owns. Typing replaces query with the field's text. Tapping a
 * chip sets filter to "ALL", "ON" or "OFF". A chip shows as selected only when its key equals
 * filter, so any other filter value leaves no chip selected.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

@Composable
private fun LazyItemScope.RouterLauncherFilterItem(
    query: MutableState<String>,
    filter: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { LauncherSearchLabel() },
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
            // Each pair is a stored key and a label built from French and English text. Only the
            // key goes into filter, so the stored value is the same whatever the label says.
            listOf("ALL" to Strings.tr("Tous", "All"), "ON" to Strings.tr("En ligne", "Online"), "OFF" to Strings.tr("Hors ligne", "Offline")).forEach { (value, label) ->
                FilterChip(
                    selected = filter.value == value,
                    onClick = { filter.value = value },
                    label = { FilterChipLabel(label) },
                )
            }
        }
    }
}
