/*
 * Toggles the bridge row with the given id, calling reload on success or storing the failure
 * message in the error state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun setBridgeEnabled(
    repo: RouterRepository,
    id: String,
    enabled: Boolean,
    scope: CoroutineScope,
    bridges: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    ports: MutableState<List<Map<String, String>>>,
    ifaceNames: MutableState<List<String>>,
) {
    // Disabled inverts the flag: enabled true writes "no", false writes "yes".
    repo.setRow("/interface/bridge", id, mapOf("disabled" to if (enabled) "no" else "yes"))
        .onSuccess { reload(scope, repo, bridges, error, ports, ifaceNames) }
        .onFailure { e -> error.value = e.message }
}
