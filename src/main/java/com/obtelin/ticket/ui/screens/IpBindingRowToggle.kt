/*
 * Switches one binding row on or off: it writes that row's disabled flag on the router, then
 * reloads the list even if the write failed, so the switch ends up showing the router's state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class IpBindingRowToggle(
    private val row: Map<String, String>,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<Map<String, String>>>,
    private val seen: MutableState<List<SeenDevice>>,
    private val servers: MutableState<List<String>>,
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        // A row without an .id key cannot be addressed, so the toggle silently does nothing.
        val id = row[".id"] ?: return
        scope.launch {
            // on = true sends disabled=no; on failure, message becomes false paired with the error
            // text, or an empty string.
            repo.setRow("/ip/hotspot/ip-binding", id, mapOf("disabled" to if (on) "no" else "yes"))
                .onFailure { message.value = false to (it.message ?: "") }
            reload(repo, loading, rows, message, seen, servers)
        }
    }
}

internal fun toggleAction(
    row: Map<String, String>,
    scope: CoroutineScope,
    repo: RouterRepository,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Map<String, String>>>,
    seen: MutableState<List<SeenDevice>>,
    servers: MutableState<List<String>>,
): (Boolean) -> Unit = IpBindingRowToggle(row, scope, repo, message, loading, rows, seen, servers)
