/*
 * Renders a card for stepping through print batches: the counter shows the current batch, and the
 * two buttons move selectionPage and replace the selected ticket IDs with that batch from the
 * filtered list. Both buttons use the same drop/take arithmetic, so the page index and the
 * selection stay in step.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinSpacing

@Composable
internal fun LazyItemScope.PageSelectorItem(
  pageCount: Int,
  selectionPage: MutableState<Int>,
  filtered: List<Ticket>,
  selected: MutableState<Set<String>>,
) {
  JpCard(padding = ObteLinSpacing.sm) {
    // selectionPage is zero-based, so page 0 of 3 displays as 1/3.
    Text(
      text = "Lots d’impression • ${selectionPage.value + 1}/$pageCount",
      fontWeight = FontWeight.SemiBold,
    )
    Text(
      text = "Sélectionnez les tickets suivants sans dépasser 200 par document.",
      style = MaterialTheme.typography.bodySmall,
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
      verticalAlignment = Alignment.Top,
    ) {
      // Each page selects the next batch of at most 200 tickets.
      OutlinedButton(
        onClick = {
          selectionPage.value -= 1
          selected.value =
            filtered.drop(selectionPage.value * 200).take(200).map { it.id }.toSet()
        },
        enabled = selectionPage.value > 0,
      ) {
        Text("Précédent")
      }
      // The page is changed before drop runs, so the new index is used: moving to page 1 drops 200
      // and takes the IDs of tickets 201 to 400.
      OutlinedButton(
        onClick = {
          selectionPage.value += 1
          selected.value =
            filtered.drop(selectionPage.value * 200).take(200).map { it.id }.toSet()
        },
        enabled = selectionPage.value + 1 < pageCount,
      ) {
        Text("Lot suivant")
      }
    }
  }
}
