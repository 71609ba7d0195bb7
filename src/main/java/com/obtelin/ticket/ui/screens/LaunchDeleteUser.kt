/*
 * A zero-argument action that deletes one user through UserManagerService in a coroutine and then
 * refreshes all the list states, so the screen reflects the server after the attempt.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.usermanager.UserManagerService
import kotlinx.coroutines.launch

internal class LaunchDeleteUser(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val service: UserManagerService,
    private val flavor: UserManagerService.Flavor,
    private val id: String,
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
        scope.launch {
            val result = service.deleteUser(flavor, id)
            // Only a failed Result sets a message: the pair carries false and the exception text,
            // or an empty string when the exception has no message. A success leaves the message
            // untouched.
            result.exceptionOrNull()?.let {
                setMessage(message, false to (it.message ?: ""))
            }
            // Runs whether or not the delete succeeded, so the lists are re-read either way.
            reload(service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
        }
    }
}
