/*
 * Writes disabled=no or disabled=yes to one interface row through the repository, puts any failure
 * text into message, and then reloads the ports.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository

/** Active/désactive une interface (disabled=yes/no), puis recharge l’état. */
internal suspend fun setPortEnabled(repository: RouterRepository, port: Port, on: Boolean, message: MutableState<Pair<Boolean, String?>?>, loading: MutableState<Boolean>, wan: MutableState<String?>, bridges: MutableState<List<String>>, ports: MutableState<List<Port>>) {
    repository.setRow("/interface", port.id, mapOf("disabled" to if (on) "no" else "yes"))
        .onFailure { message.value = false to (it.message ?: "") }
    // This runs after both success and failure, so the switch always ends up showing the router's
    // real state.
    reloadPorts(repository, loading, wan, bridges, ports)
}
