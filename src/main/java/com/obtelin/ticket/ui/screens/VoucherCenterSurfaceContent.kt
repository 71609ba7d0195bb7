/*
 * Renders the bulk-action panel for a voucher selection: a count of the selected items above three
 * buttons of equal width. The panel only reads the shared selection and progress states and writes
 * the chosen action into confirm. It never performs the action itself, so whatever observes
 * confirm must run it and set running while the work goes on. While running holds a value all
 * three buttons are disabled, which blocks a second action until running goes back to null.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.BulkAction
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

internal class VoucherCenterSurfaceContent(
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
    private val running: androidx.compose.runtime.MutableState<Pair<Float, String>?>,
    private val confirm: androidx.compose.runtime.MutableState<BulkAction?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = androidx.compose.ui.Modifier
                .navigationBarsPadding()
                .padding(ObteLinSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
        ) {
            // The count is read from selected on every recomposition, so an empty set shows 0 in
            // both the French and the English text passed to Strings.tr.
            Text(
                Strings.tr(
                    "${selected.value.size} sélectionné(s)",
                    "${selected.value.size} selected",
                ),
                fontWeight = FontWeight.SemiBold,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // A click only stores its BulkAction in confirm, and weight(1f) splits the row
                // width evenly among the three buttons.
                OutlinedButton(
                    onClick = { confirm.value = BulkAction.DISABLE },
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    enabled = running.value == null,
                ) { Text(Strings.DISABLE) }

                OutlinedButton(
                    onClick = { confirm.value = BulkAction.ENABLE },
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    enabled = running.value == null,
                ) { Text(Strings.ENABLE) }

                OutlinedButton(
                    onClick = { confirm.value = BulkAction.DELETE },
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    enabled = running.value == null,
                ) { Text(Strings.DELETE) }
            }
        }
    }
}
