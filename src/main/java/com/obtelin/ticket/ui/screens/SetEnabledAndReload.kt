/*
 * Turns a user on or off through UserManagerService, then refreshes every list the screen shows.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.usermanager.UserManagerService

internal suspend fun setEnabledAndReload(
    service: UserManagerService,
    flavor: UserManagerService.Flavor,
    id: String,
    on: Boolean,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<UserManagerService.Status?>,
    users: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    sessions: MutableState<List<Map<String, String>>>,
    limits: MutableState<List<Map<String, String>>>,
    profLimits: MutableState<List<Map<String, String>>>,
    userProfiles: MutableState<List<Map<String, String>>>
) {
    // On failure, message becomes (false, text), with empty text if the exception has no message.
    // Success leaves message untouched.
    service.setUserEnabled(flavor, id, on).onFailure { message.value = false to it.message.orEmpty() }
    // The reload runs whether or not the change succeeded, so the lists reflect the service's
    // current state either way.
    reload(
        service,
        loading,
        status,
        users,
        profiles,
        sessions,
        limits,
        profLimits,
        userProfiles
    )
}
