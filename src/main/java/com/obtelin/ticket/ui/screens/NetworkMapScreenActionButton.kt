/*
 * Renders the single action button of the device sheet, chosen by the naming flag. Every piece of
 * screen state arrives as a MutableState, so the button writes its results straight back into the
 * caller's screen.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.devices.MapDevice
import com.obtelin.ticket.data.devices.NetworkMap
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bouton de la fiche appareil : enregistre le nouveau nom en mode renommage, sinon revient à la liste. */
@Composable
private fun NetworkMapScreenActionButton(
    scope: CoroutineScope, repository: RouterRepository,
    device: MapDevice,
    newName: MutableState<String>, naming: MutableState<Boolean>,
    busy: MutableState<Boolean>, info: MutableState<String?>,
    error: MutableState<String?>, map: MutableState<NetworkMap?>,
    picked: MutableState<MapDevice?>
) = if (naming.value)
    /**
     * busy is set before the launch and cleared in finally, so the button stays disabled for the
     * whole request, whether it succeeds or throws.
     */
    TextButton(onClick = {
        busy.value = true
        scope.launch {
        try {
            // The name is sent trimmed, so "  NAS " is stored as "NAS".
            repository.renameDevice(device.macAddress, newName.value.trim())
            info.value = Strings.mapRenamed
            picked.value = null
            error.value = null
            // The map is fetched again after the rename so the list shows the new name. A
            // RouterException here reaches the same catch after info and picked were already set.
            map.value = repository.networkMap()
        } catch (e: RouterException) {
            // Only RouterException is caught, and a null message falls back to Strings.mapError.
            error.value = e.message ?: Strings.mapError
        } finally { busy.value = false } }
    }, enabled = !busy.value,
       content = { Text(Strings.actionRenameSave) }) else 
    TextButton(onClick = { picked.value = null },
               content = { Text(Strings.back) })
