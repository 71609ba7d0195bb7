/*
 * Wraps a subscriber and the screen's shared state holders into a callback that takes the wanted
 * on/off flag and launches setSubscriberEnabled in the given scope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Binds the repo/state context to a per-subscriber enable/disable toggle. */
private object SetEnabledHandler {
    /**
     * Nothing runs when this is built; each call of the returned lambda launches its own
     * coroutine, so repeated toggles do not wait for each other.
     */
    operator fun invoke(
        scope: CoroutineScope, ppp: PppoeService, sub: PppoeService.Subscriber,
        msg: MutableState<Pair<Boolean, String>?>, repo: RouterRepository,
        loading: MutableState<Boolean>,
        subs: MutableState<List<PppoeService.Subscriber>?>,
        activeSet: MutableState<List<Map<String, String>>>,
        profiles: MutableState<List<Map<String, String>>?>,
        servers: MutableState<List<Map<String, String>>?>,
        ifaces: MutableState<List<String>>
    ): (Boolean) -> Unit = { on ->
        scope.launch { setSubscriberEnabled(ppp, sub, on, scope, msg, repo, loading, subs, activeSet, profiles, servers, ifaces) }
    }
}
