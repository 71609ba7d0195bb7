/*
 * Sets a password on the security profile row with this id. On success it resets the password
 * editor, posts a confirmation and reloads; on failure only error changes, so the editor and typed
 * password stay.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/**
 * Set the trimmed input as WPA2-PSK password on the network's security profile
 * (`/interface/wireless/security-profiles`), then clear the edit UI and reload.
 */
internal suspend fun applySecurityProfile(
    repository: RouterRepository,
    id: String,
    pwdInput: MutableState<String>,
    editingSec: MutableState<String?>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    wlans: MutableState<List<Map<String, String>>>,
    wifiPath: MutableState<String>,
    error: MutableState<String?>,
    secProfiles: MutableState<List<Map<String, String>>>,
) {
    // The path is fixed rather than taken from wifiPath, which only goes on to reload; the one
    // trimmed input fills both the WPA2 and WPA key fields, alongside mode dynamic-keys and
    // wpa2-psk authentication.
    repository.setRow(
        "/interface/wireless/security-profiles",
        id,
        mapOf(
            "mode" to "dynamic-keys",
            "authentication-types" to "wpa2-psk",
            "wpa2-pre-shared-key" to pwdInput.value.trim(),
            "wpa-pre-shared-key" to pwdInput.value.trim(),
        ),
    )
        .onSuccess {
            editingSec.value = null
            // Empties the typed password once the profile has accepted it.
            pwdInput.value = ""
            message.value = Strings.passwordUpdated
            reload(scope, repository, wlans, wifiPath, error, secProfiles)
        }
        .onFailure { error.value = it.message }
}
