/*
 * Acts as a no-argument callback that kicks one PPPoE subscriber and then refreshes the screen.
 * Each invoke launches a new coroutine in the given scope and returns at once. Inside that
 * coroutine, reload runs only after kick returns, and it receives every shared state holder.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.launch
import kotlin.Pair

internal class LaunchKickSubscriber(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val service: PppoeService,
    private val subscriber: Map<String, String>,
    private val repo: RouterRepository,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val subs: androidx.compose.runtime.MutableState<List<PppoeService.Subscriber>>,
    private val message: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    private val active: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val profiles: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val servers: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val ifaces: androidx.compose.runtime.MutableState<List<String>>,
) : () -> Unit {
    override operator fun invoke() {
        // If the "name" key is missing, it becomes an empty string, so kick is still called rather
        // than skipped.
        scope.launch { service.kick(subscriber["name"].orEmpty()); reloadPppoe(service, repo, loading, subs, active, profiles, servers, ifaces, message) }
    }
}
