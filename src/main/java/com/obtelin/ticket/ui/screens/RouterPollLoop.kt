/*
 * Keeps router reachability current in the background. After a first probe it calls reprobeQuietly
 * in an endless loop, so it stops only when its coroutine is cancelled. Each wait is chosen from
 * the reachability map that the previous probe just wrote.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.delay

/** Boucle de sondage périodique (suit l'état connecté/hors ligne en fond). */
internal suspend fun routerPollLoop(
    routers: MutableState<List<RouterConfig>>,
    repo: RouterRepository,
    reachMap: MutableState<Map<String, RouterReachability>>,
    infoMap: MutableState<Map<String, LauncherInfo>>
) {
    // Première passe après 2 s, puis cadence plus lente
    // dès qu'un routeur est en ligne.
    delay(2_000)
    reprobeQuietly(routers, repo, reachMap, infoMap)
    while (true) {
        val anyOnline = reachMap.value.values.any { it.online }
        // A wait of 15 s follows if any router is online, otherwise 6 s; an empty map counts as
        // offline.
        delay(if (anyOnline) 15_000L else 6_000L)
        reprobeQuietly(routers, repo, reachMap, infoMap)
    }
}
