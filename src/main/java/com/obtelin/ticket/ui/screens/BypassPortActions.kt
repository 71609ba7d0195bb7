/*
 * Picks the one action button for a port row from the port's flags. Restoring runs at once through
 * act under a busy key. Going portal-free only stores the port in confirmPort, so a confirmation
 * step comes first. Every button is disabled while busy holds any key.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun BypassPortActions(
    p: BypassService.Port,
    scope: kotlinx.coroutines.CoroutineScope,
    svc: BypassService,
    busy: androidx.compose.runtime.MutableState<String?>,
    message: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<BypassService.Status?>,
    confirmPort: androidx.compose.runtime.MutableState<BypassService.Port?>,
) {
  // WAN is checked first, so a WAN port gets no button even when free is true.
  if (p.isWan) {
    // WAN uplink: no action offered
  } else if (p.free) {
    // act gets the key "p" plus the port name (e.g. "pether3"), the success text and restorePort
    // wrapped in a lambda, along with the loading and status states.
    TextButton(onClick = { act(scope, busy, message, svc, loading, status, "p" + p.name, Strings.tr(p.name + " repasse par le portail.", "Restored."), { svc.restorePort(p.name) }) }, enabled = busy.value == null) { Text(Strings.tr("Restaurer","Restore")) }
  } else {
    // Ask for confirmation before taking the port off the portal
    TextButton(onClick = { confirmPort.value = p }, enabled = busy.value == null) { Text(Strings.tr("Passer sans portail","Portal-free")) }
  }
}
