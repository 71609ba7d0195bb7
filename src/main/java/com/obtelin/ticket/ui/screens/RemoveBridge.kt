/*
 * Deletes the bridge row with the given id, then calls reload or stores the failure message as the
 * error.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeBridge(
    repo: RouterRepository,
    id: String,
    scope: CoroutineScope,
    bridges: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    ports: MutableState<List<Map<String, String>>>,
    ifaceNames: MutableState<List<String>>,
) {
    // Unlike adding, earlier notices are not cleared first and a failure is not rechecked against
    // the table.
    repo.removeRow("/interface/bridge", id)
        .onSuccess { reload(scope, repo, bridges, error, ports, ifaceNames) }
        .onFailure { e -> error.value = e.message }
}
