/*
 * Asks the User Manager service to link with the hotspot, writes the outcome into message as a
 * success flag plus text, then refreshes status and every list through reload.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.ui.i18n.Strings

internal suspend fun linkAndReload(
    service: UserManagerService,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<UserManagerService.Status?>,
    users: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    sessions: MutableState<List<Map<String, String>>>,
    limits: MutableState<List<Map<String, String>>>,
    profLimits: MutableState<List<Map<String, String>>>,
    userProfiles: MutableState<List<Map<String, String>>>,
) {
    // Exactly one branch runs for the returned Result; a failure without a message falls back to
    // the text Échec.
    service.linkHotspot().onSuccess {
        message.value = true to Strings.tr(
            "User Manager activé et relié au hotspot : les comptes peuvent se connecter.",
            "Linked.",
        )
    }.onFailure { message.value = false to (it.message ?: "Échec") }
    // Runs after either outcome, so the lists refresh even when linking fails.
    reload(service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
}
