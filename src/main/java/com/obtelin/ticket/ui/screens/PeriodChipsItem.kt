/*
 * Renders a horizontally scrollable row of four filter chips tied to a shared integer state. A
 * chip's position in the list is the value it writes, so whoever owns the state reads 0 to 3 as
 * the chosen period.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.i18n.Strings

/**
 * Sélecteur de période.
 */
internal class PeriodChipsItem(private val period: MutableState<Int>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The order fixes the stored value: Today is 0, Yesterday 1, 7 days 2 and 30 days 3,
            // so tapping "7 days" sets period to 2. A chip shows as selected only when its index
            // equals the state, so a value outside 0..3 selects none of them.
            listOf(
                Strings.tr("Aujourd'hui", "Today"),
                Strings.tr("Hier", "Yesterday"),
                Strings.tr("7 jours", "7 days"),
                Strings.tr("30 jours", "30 days"),
            ).forEachIndexed { i, label ->
                FilterChip(
                    selected = period.value == i,
                    onClick = { period.value = i },
                    label = { Text(label) },
                )
            }
        }
    }
}
