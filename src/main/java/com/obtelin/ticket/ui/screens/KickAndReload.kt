/*
 * A reusable action for one subscriber. Invoking it launches a coroutine on the given scope. That
 * coroutine ends the subscriber's session by name, then calls reload with every shared state
 * holder so the screen's subscriber, session, profile, server and interface lists and the message
 * are refreshed together.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.launch

internal class KickAndReload(private val scope: kotlinx.coroutines.CoroutineScope, private val ppp: PppoeService,
    private val s: PppoeService.Subscriber, private val repo: RouterRepository, private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val subs: androidx.compose.runtime.MutableState<List<PppoeService.Subscriber>>, private val message: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    private val active: androidx.compose.runtime.MutableState<List<Map<String, String>>>, private val profiles: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val servers: androidx.compose.runtime.MutableState<List<Map<String, String>>>, private val ifaces: androidx.compose.runtime.MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        // Disconnect the subscriber's session, then refresh all lists
        scope.launch {
            ppp.kick(s.name)
            // Runs only after kick has returned, in the same coroutine, so the refreshed lists can
            // reflect the removed session.
            reload(ppp, repo, loading, subs, message, active, profiles, servers, ifaces)
        }
    }
}
