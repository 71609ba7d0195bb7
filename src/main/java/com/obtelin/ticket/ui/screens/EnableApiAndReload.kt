/*
 * Enables the API service through the repository, then reloads the screen's identity, services and
 * addresses into the caller's state. enable suspends, so it must run in a coroutine.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterAddress
import com.obtelin.ticket.domain.model.RouterService
import kotlinx.coroutines.CoroutineScope

internal class EnableApiAndReload(
    private val repository: RouterRepository,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
    private val identity: MutableState<String>,
    private val services: MutableState<List<RouterService>>,
    private val error: MutableState<String?>,
    private val addresses: MutableState<List<RouterAddress>>,
) {
    suspend fun enable(): Unit {
        val result = repository.enableApiService()
        if (result.isSuccess) {
            // getOrThrow cannot throw after the isSuccess check. A list such as ["a", "b"] is
            // shown as "a\nb".
            message.value = result.getOrThrow().joinToString("\n")
            // Reload runs only on success, so a failed enable leaves the lists unchanged.
            reload(scope, repository, identity, services, error, addresses)
        }
        if (result.isFailure) {
            error.value = result.exceptionOrNull()?.message
        }
    }
}
