/*
 * Renders one button per entry of TempAccess.DURATIONS to open remote access to a single device,
 * plus a button to close it at once. Each click sets the shared busy flag, calls the service in
 * the given scope, and writes the outcome to info or error. It then reloads every access state
 * into accessStates and clears extending. While busy is true all buttons are disabled, so a new
 * request cannot be started until the current one finishes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.access.DeviceAccessService
import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Durées d'ouverture de l'accès à distance + fermeture immédiate. */
@Composable
fun LanDevicesAccessSection(
    scope: CoroutineScope,
    service: DeviceAccessService,
    device: VpsDevice,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    accessStates: MutableState<Map<Int, TempAccess.State>>,
    extending: MutableState<VpsDevice?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            Strings.tr(
                "Choisissez pour combien de temps l'équipement reste accessible à distance.",
                "Choose how long the device stays reachable."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        for ((days, label) in TempAccess.DURATIONS) {
            // Keyed on the duration and device so each button keeps the same onClick across
            // recompositions; the MutableState holders are only read when clicked, so they need no
            // keys.
            val open: () -> Unit = remember(scope, service, device, days) {
                {
                    busy.value = true
                    scope.launch {
                        // A null success value means the access has no end; any other value is
                        // shown as the end date in the message.
                        service.setAccess(device.id, days).onSuccess {
                            info.value =
                                if (it == null) Strings.tr(
                                    "Accès permanent à « ${device.name} ».",
                                    "Permanent access."
                                )
                                else Strings.tr("Accès ouvert jusqu'au $it.", "Open until $it.")
                        }.onFailure { error.value = it.message }
                        // The states are reloaded whether setAccess succeeded or failed, so the
                        // map follows the service; if this reload fails, the previous map stays.
                        service.states().onSuccess { accessStates.value = it }
                        // Runs after both calls on either outcome, which re-enables the buttons
                        // and ends any extension in progress.
                        busy.value = false; extending.value = null
                    }
                }
            }
            OutlinedButton(onClick = open, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
                // Sans durée, le libellé de l'échelon est affiché tel quel.
                Text(if (days == null) label else Strings.tr("Ouvrir pour $label", "Open for $label"))
            }
        }
        val close: () -> Unit = remember(scope, service, device) {
            {
                busy.value = true
                scope.launch {
                    // Uses the same sequence as the open buttons: close, report, reload states,
                    // then reset busy and extending.
                    service.closeNow(device.id).onSuccess {
                        info.value = Strings.tr(
                            "Accès à « ${device.name} » fermé.", "Access closed.")
                    }.onFailure { error.value = it.message }
                    service.states().onSuccess { accessStates.value = it }
                    busy.value = false; extending.value = null
                }
            }
        }
        TextButton(onClick = close, enabled = !busy.value) {
            Text(Strings.tr("Fermer maintenant", "Close now"))
        }
    }
}
