/*
 * Adapts a Boolean confirmation callback into a coroutine call. Each invocation launches
 * runUserDelete in the given scope with the user's flavor and id, the confirmation flag, and every
 * Compose state holder it may update. The state holders are shared with the screen, so any writes
 * runUserDelete makes show up in the UI.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.usermanager.UserManagerService
import kotlinx.coroutines.launch

internal class ConfirmUserDelete(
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
) : (Boolean) -> Unit {
    /**
     * Returns right after launching. The flag is passed on unchanged, so runUserDelete, not this
     * class, decides what happens when it is false.
     */
    override fun invoke(_confirmed: Boolean) {
        scope.launch {
            runUserDelete(
                service,
                flavor,
                id,
                _confirmed,
                message,
                loading,
                status,
                users,
                profiles,
                sessions,
                limits,
                profLimits,
                userProfiles,
            )
        }
    }
}
