/*
 * Renders a card where the reduced download and upload rates are edited as text or filled from
 * four presets. The fields and the chips read and write the same two MutableState strings owned by
 * the caller, so typing in a field or tapping a chip updates both on the next recomposition.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.fup.FupService
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings

/**
 * Carte « Débit après dépassement » : les débits appliqués aux clients qui dépassent
 * l'allocation fair-use (éditables), avec des préréglages.
 */
@Composable
internal fun LazyItemScope.UsageControlItem(
  down: MutableState<String>,
  up: MutableState<String>,
) {
  JpCard {
    Text(Strings.tr("Débit après dépassement (par client)", "Reduced speed (per client)"),
      fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Input is trimmed and cut to 8 characters before it is stored, so pasting "  512k  " keeps
      // "512k". The field turns red only when FupService.validRate rejects the stored value, and
      // the edit is never blocked.
      OutlinedTextField(value = down.value, onValueChange = { down.value = it.trim().take(8) },
        label = { Text("↓") }, singleLine = true, isError = !FupService.validRate(down.value),
        modifier = Modifier.weight(1f))
      OutlinedTextField(value = up.value, onValueChange = { up.value = it.trim().take(8) },
        label = { Text("↑") }, singleLine = true, isError = !FupService.validRate(up.value),
        modifier = Modifier.weight(1f))
    }
    // Préréglages : remplissent les débits ci-dessus
    Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // Each preset pairs a download rate with an upload rate at half of it. A chip shows as
      // selected only when both fields match exactly, so typing "1m" leaves the "1M" chip
      // unselected.
      for ((d, u) in listOf("256k" to "128k", "512k" to "256k", "1M" to "512k", "2M" to "1M")) {
        FilterChip(
          selected = down.value == d && up.value == u,
          onClick = { down.value = d; up.value = u },
          label = { Text("↓$d ↑$u") },
        )
      }
    }
  }
}
