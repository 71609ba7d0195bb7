/*
 * Builds the Save button of a device rename as a composable lambda. A click sets busy, then a
 * coroutine renames the device on the router, reports the outcome through info or error, reloads
 * the LAN list on success, and always clears busy and renaming.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.access.DeviceAccessService
import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.cloud.VpsDeviceQuota
import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice
import com.obtelin.ticket.data.devices.DeviceNaming
import com.obtelin.ticket.data.devices.renameDevice
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renomme le périphérique sur le routeur, puis recharge la liste. Vider le champ efface le nom.
 */
private fun renameButtonContent(
    scope: CoroutineScope,
    repo: RouterRepository,
    device: VpsDiscoveredDevice,
    newName: MutableState<String>,
    router: RouterConfig,
    access: DeviceAccessService,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    devices: MutableState<List<VpsDevice>>,
    quota: MutableState<VpsDeviceQuota>,
    accessStates: MutableState<Map<Int, TempAccess.State>>,
    found: MutableState<List<VpsDiscoveredDevice>>,
    onLan: MutableState<Boolean>,
    renaming: MutableState<VpsDiscoveredDevice?>,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            busy.value = true
            scope.launch {
                val ops = routerOps(repo)
                // The device is addressed by its MAC, and the raw field text is sent, not the
                // sanitized form.
                val result = renameDevice(ops, device.mac, newName.value)
                if (result.isSuccess) {
                    // A blank field, e.g. "  ", counts as clearing the name.
                    info.value = if (newName.value.isBlank()) {
                        Strings.tr("Nom retiré.", "Name removed.")
                    } else {
                        // Only the French text quotes the name, in sanitized form.
                        Strings.tr("« ${DeviceNaming.sanitize(newName.value)} » enregistré dans le routeur.", "Saved in the router.")
                    }
                    // Devices, quota, access states and discovered devices are reloaded only after
                    // a successful rename.
                    loadLanDevices(router, repo, access, error, loading, devices, quota, accessStates, found, onLan)
                }
                // On success exceptionOrNull is null, so error is left as it was.
                result.exceptionOrNull()?.let { error.value = it.message }
                // Both paths re-enable the button and clear the selected device.
                busy.value = false
                renaming.value = null
            }
        },
        enabled = !busy.value,
    ) { Text(Strings.tr("Enregistrer", "Save")) }
}
