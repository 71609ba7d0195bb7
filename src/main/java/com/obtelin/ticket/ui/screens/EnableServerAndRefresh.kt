/*
 * Enables a PPPoE server by name and passes the result to act, along with the screen's shared
 * state holders and a success text. execute suspends, so it has to be called from a coroutine, and
 * it waits for enableServer to finish before calling act.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlin.Pair

internal class EnableServerAndRefresh(
    private val service: PppoeService,
    private val server: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val message: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    private val repo: RouterRepository,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val subs: androidx.compose.runtime.MutableState<List<PppoeService.Subscriber>>,
    private val active: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val profiles: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val servers: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    private val ifaces: androidx.compose.runtime.MutableState<List<String>>,
) {
    suspend fun execute() {
        // The result goes to act unchanged, so act decides how success or failure is shown.
        val result = service.enableServer(server)
        act(scope, message, service, repo, loading, subs, active, profiles, servers, ifaces, result, Strings.tr("Serveur PPPoE activé sur $server.", "Enabled."))
    }
}
