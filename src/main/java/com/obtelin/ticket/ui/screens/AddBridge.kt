/*
 * Adds a bridge row named by the trimmed input, reports the outcome in the shared message and
 * error states, and calls reload once the add took effect.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal suspend fun addBridge(
    repo: RouterRepository,
    scope: CoroutineScope,
    newBridge: MutableState<String>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    bridges: MutableState<List<Map<String, String>>>,
    ports: MutableState<List<Map<String, String>>>,
    ifaceNames: MutableState<List<String>>,
) {
    // Clearing both first keeps an earlier action's notice from showing beside this result.
    error.value = null
    message.value = null
    val name = newBridge.value.trim()
    repo.addRow("/interface/bridge", mapOf("name" to name)).onSuccess {
        newBridge.value = ""
        message.value = Strings.applied
        reload(scope, repo, bridges, error, ports, ifaceNames)
    }.onFailure { e ->
        // Treat the add as applied if the bridge shows up in the table despite the error
        val rows = repo.listTable("/interface/bridge").getOrDefault(emptyList())
        // Exact match on the trimmed name; a failed listing counts as no rows, so the original
        // error is shown.
        if (rows.any { it["name"] == name }) {
            newBridge.value = ""
            message.value = Strings.applied
            reload(scope, repo, bridges, error, ports, ifaceNames)
        } else {
            error.value = e.message
        }
    }
}
