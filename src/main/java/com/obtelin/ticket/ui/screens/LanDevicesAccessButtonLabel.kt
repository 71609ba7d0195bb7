/*
 * Composable label for a device's temporary-access button, looked up in the shared access-state
 * map by device id.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.ui.i18n.Strings

internal class LanDevicesAccessButtonLabel(
  private val device: VpsDevice,
  private val accessStates: MutableState<Map<Int, TempAccess.State>>
) {

  @Composable
  fun RowScope.Content() {
    // Libellé selon que l'accès temporaire est fermé ou non
    val state = accessStates.value[device.id]
    // A device missing from the map, or whose state is not closed, gets "Duration"; only a closed
    // state shows "Reopen".
    Text(if (state?.closed == true) Strings.tr("Rouvrir", "Reopen") else Strings.tr("Durée", "Duration"))
  }
}
