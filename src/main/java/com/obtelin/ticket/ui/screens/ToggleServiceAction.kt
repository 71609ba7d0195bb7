/*
 * Sets one service's enabled flag to the constructor value, then reloads the shared state so the
 * list shows what the router now reports.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterAddress
import com.obtelin.ticket.domain.model.RouterService
import kotlinx.coroutines.CoroutineScope

internal class ToggleServiceAction(
    private val repository: RouterRepository,
    private val service: RouterService,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val identity: MutableState<String>,
    private val services: MutableState<List<RouterService>>,
    private val error: MutableState<String?>,
    private val addresses: MutableState<List<RouterAddress>>,
) {
    suspend fun toggle(): Unit {
        // enabled is the target state, not a flip, so the caller decides on vs off.
        val result = repository.setServiceEnabled(service.id, enabled)
        if (result.isSuccess) {
            // Reloading replaces the services list, so the switch reflects the router's result.
            reload(scope, repository, identity, services, error, addresses)
        }
        if (result.isFailure) {
            // On failure the services list is left untouched, and only error is set.
            error.value = result.exceptionOrNull()?.message
        }
    }
}
