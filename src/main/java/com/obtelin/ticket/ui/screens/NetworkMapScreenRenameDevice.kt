/*
 * Saves a new device name on the router and reports the result in the info or error state. It then
 * reloads the network map, clears busy and clears the picked device. It suspends, so it must run
 * inside a coroutine.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.devices.DeviceNaming
import com.obtelin.ticket.data.devices.MapDevice
import com.obtelin.ticket.data.devices.NetworkMap
import com.obtelin.ticket.data.devices.networkMap
import com.obtelin.ticket.data.devices.renameDevice
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.ui.i18n.Strings

private class NetworkMapScreenRenameDevice(private val repo: RouterRepository, private val device: MapDevice, private val newName: MutableState<String>, private val info: MutableState<String?>, private val error: MutableState<String?>, private val map: MutableState<NetworkMap?>, private val busy: MutableState<Boolean>, private val picked: MutableState<MapDevice?>) {
    suspend operator fun invoke() {
        val res = renameDevice(routerOps(repo), device.mac, newName.value)
                                        res.onSuccess {
                                            // A blank name gives the removal message. Otherwise
                                            // the French text shows the sanitized name, while the
                                            // English text is a plain "Saved.".
                                            info.value =
                                                if (newName.value.isBlank()) Strings.tr("Nom retiré.", "Name removed.")
                                                else Strings.tr("« ${DeviceNaming.sanitize(newName.value)} » enregistré.", "Saved.")
                                        }
                                        res.onFailure { error.value = it.message }
                                        // Rafraîchir la carte
                                        runCatching { networkMap(routerOps(repo)) }.onSuccess { map.value = it }
                                        // Busy is reset only after the reload, so it covers the
                                        // whole operation.
                                        busy.value = false
                                        picked.value = null
                                    }
}
