/*
 * Renders one radio's row inside a card column and lets the user toggle it or pick it for editing.
 * Every state holder it receives is shared with the caller. Toggling calls WifiService and then
 * reload, so the radios, clients and blocked lists refresh from the service instead of being
 * patched locally.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.launch

// Card body for one radio: band badge, name and details, enable switch, edit button.
@Composable
private fun ColumnScope.RadioRow(
  r: WifiService.Radio,
  scope: kotlinx.coroutines.CoroutineScope,
  wifi: WifiService,
  stack: WifiService.Stack?,
  clients: MutableState<List<WifiService.Client>>,
  message: MutableState<Pair<Boolean, String>?>,
  loading: MutableState<Boolean>,
  stackState: MutableState<WifiService.Stack?>,
  radios: MutableState<List<WifiService.Radio>>,
  blocked: MutableState<List<Pair<String, String>>?>,
  editing: MutableState<WifiService.Radio?>,
) {
  androidx.compose.foundation.layout.Row(
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
  ) {
    // A radio counts as active only when it is enabled and also reported running, so an enabled
    // but stopped radio is drawn in the outline colour.
    val active = !r.disabled && r.running
    Box(
      Modifier.size(42.dp).clip(CircleShape).background(
        (if (active) ObteLinColors.success else MaterialTheme.colorScheme.outline).copy(alpha = 0.16f)
      ),
      contentAlignment = Alignment.Center,
    ) {
      // Any band string containing "5" shows "5G", for example "5g" or "5GHz"; every other value,
      // including "2g", falls back to "2.4".
      Text(
        if (r.band.contains("5")) "5G" else "2.4",
        style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
        color = if (active) ObteLinColors.success else MaterialTheme.colorScheme.outline,
      )
    }
    Column(Modifier.weight(1f).padding(start = 12.dp)) {
      // A blank SSID falls back to the interface name, so the title is never empty.
      Text(r.ssid.ifBlank { r.name }, fontWeight = FontWeight.Bold)
      // The device count matches clients whose iface equals this radio's name, so it reflects the
      // shared clients list.
      Text(
        listOfNotNull(
          r.name,
          if (r.isVirtual) Strings.tr("réseau virtuel", "virtual") else null,
          Strings.tr(if (r.secured) "protégé" else "ouvert", if (r.secured) "secured" else "open"),
          if (r.hidden) Strings.tr("masqué", "hidden") else null,
          Strings.tr("${clients.value.count { it.iface == r.name }} appareil(s)", ""),
        ).joinToString(" · "),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    Switch(
      checked = !r.disabled,
      onCheckedChange = { on ->
        scope.launch {
          // Without a stack the toggle returns before touching loading or message, so nothing
          // visible happens.
          val cs = stack ?: return@launch
          loading.value = true; message.value = null
          try {
            // The switch value is inverted because the service takes a disabled flag.
            wifi.setRadioDisabled(cs, r.id, !on)
            // The switch position comes from r.disabled, so it changes only once reload replaces
            // the radios list.
            reload(wifi, loading, stackState, radios, clients, blocked)
            message.value = true to Strings.tr(if (on) "Réseau activé" else "Réseau désactivé", "Network ${if (on) "enabled" else "disabled"}")
          } catch (e: Exception) { message.value = false to (e.message ?: "") } finally { loading.value = false }
        }
      },
    )
  }
  // Editing only stores this radio in the shared editing state.
  OutlinedButton(onClick = { editing.value = r }) {
    Text(Strings.tr("Modifier", "Edit"))
  }
}
