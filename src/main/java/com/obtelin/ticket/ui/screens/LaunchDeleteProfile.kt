/*
 * A zero-argument action that deletes the profile described by a row map, then reloads every list
 * state so the screen matches the server. The state holders are shared with the screen that builds
 * this action.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.usermanager.UserManagerService
import kotlinx.coroutines.launch

internal class LaunchDeleteProfile(
    private val profile: Map<String, String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val service: UserManagerService,
    private val flavor: UserManagerService.Flavor,
    private val message: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<UserManagerService.Status?>,
    private val users: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val profiles: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val sessions: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val limits: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val profLimits: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val userProfiles: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
) : () -> Unit {
    override fun invoke() {
        // A row without a ".id" key returns here before anything is launched, so no delete,
        // message or reload happens.
        val id = profile[".id"] ?: return
        scope.launch {
            val result = service.deleteProfile(flavor, id)
            // A failure posts a false-flagged message with the exception text, or an empty string
            // if there is none. The reload below still runs after either outcome.
            result.exceptionOrNull()?.let {
                setMessage(message, false to (it.message ?: ""))
            }
            reload(service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
        }
    }
}
