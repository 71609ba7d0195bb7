package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/** Renew: extends the subscriber to `next`, then reports the result. */
internal suspend fun renewSubscriber(
    ppp: PppoeService, sub: PppoeService.Subscriber, next: String, scope: CoroutineScope,
    msg: MutableState<Pair<Boolean, String>?>, repo: RouterRepository,
    loading: MutableState<Boolean>,
    subs: MutableState<List<PppoeService.Subscriber>>,
    activeSet: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    servers: MutableState<List<Map<String, String>>>,
    ifaces: MutableState<List<String>>
) = act(
    scope, msg, ppp, repo, loading, subs, activeSet, profiles, servers, ifaces,
    ppp.renew(sub, next),
    Strings.tr("${sub.name} prolongé jusqu'au $next.", "Renewed.")
)
