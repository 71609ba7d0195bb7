/*
 * Writes the trimmed ssidInput to the row with this id under wifiPath's path. On success it closes
 * the editor, posts a confirmation and reloads; on failure it stores the exception message in
 * error.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/** Rename a WiFi network by setting its `ssid` to the trimmed input. */
internal suspend fun applyWifiProfile(
    repository: RouterRepository,
    id: String,
    wifiPath: MutableState<String>,
    ssidInput: MutableState<String>,
    editing: MutableState<String?>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    wlans: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    secProfiles: MutableState<List<Map<String, String>>>,
) {
    repository.setRow(
        wifiPath.value,
        id,
        mapOf("ssid" to ssidInput.value.trim()),
    )
        .onSuccess {
            // The editor is cleared only after the write succeeds, so a failed rename leaves the
            // edit open with the typed text intact.
            editing.value = null
            message.value = Strings.applied
            reload(scope, repository, wlans, wifiPath, error, secProfiles)
        }
        .onFailure { error.value = it.message }
}
