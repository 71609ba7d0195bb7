/*
 * Switches a row at the fixed security-profiles path to mode none with empty authentication types.
 * Success closes the password editor, blanks pwdInput, posts a confirmation and reloads, while
 * failure only sets error.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/** Open the network (clear the password): switch the security profile to "none". */
internal suspend fun removeSecurityProfile(
    repository: RouterRepository,
    id: String,
    editingSec: MutableState<String?>,
    pwdInput: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    wlans: MutableState<List<Map<String, String>>>,
    wifiPath: MutableState<String>,
    error: MutableState<String?>,
    secProfiles: MutableState<List<Map<String, String>>>,
) {
    // Only mode and authentication-types are sent, so the key fields are not part of this update.
    repository.setRow(
        "/interface/wireless/security-profiles",
        id,
        mapOf("mode" to "none", "authentication-types" to ""),
    )
        .onSuccess {
            editingSec.value = null
            pwdInput.value = ""
            message.value = Strings.passwordRemoved
            reload(scope, repository, wlans, wifiPath, error, secProfiles)
        }
        .onFailure { error.value = it.message }
}
