/*
 * Renders a settings card for choosing how often the fleet refreshes, as a row of filter chips for
 * 0, 15, 30, 60 and 120 seconds. An instance is called like a function with the enclosing
 * column's ColumnScope. Each click writes the choice to the shared fleetSec state, persists it
 * through AppPreferences at once, and sets savedMsg so the enclosing screen can show a
 * confirmation.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** Cycle de rafraîchissement de la flotte (0 = arrêt). */
internal class FleetRefreshCardContent(
    private val prefs: AppPreferences,
    private val colors: SelectableChipColors,
    private val fleetSec: MutableState<Int>,
    private val savedMsg: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        JpSectionHeader(Strings.fleetRefreshTitle)
        Text(
            Strings.fleetRefreshHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The row scrolls horizontally so all five chips stay reachable on narrow screens instead
        // of being squeezed or clipped.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is selected only when fleetSec holds exactly its value, so a stored interval
            // outside this list, such as 45, leaves no chip highlighted.
            listOf(
                0 to Strings.off,
                15 to "15 s", 30 to "30 s", 60 to "60 s", 120 to "120 s",
            ).forEach { (v, label) ->
                val selected = fleetSec.value == v
                FilterChip(selected = selected,
                    onClick = {
                        fleetSec.value = v
                        prefs.fleetRefreshSec = v
                        savedMsg.value = Strings.save
                    },
                    label = { Text(label) }, colors = colors)
            }
        }
    }
}
