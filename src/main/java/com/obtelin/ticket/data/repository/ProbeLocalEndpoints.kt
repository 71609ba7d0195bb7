/*
 * Uncached any-reachable check over local endpoints, passing 2500 and 2.
 */
package com.obtelin.ticket.data.repository

internal suspend fun probeLocalEndpoints(localEps: List<Pair<String, Int>>): Pair<Boolean, Int> =
    RouterRepository.probeRouterDetailedUncachedAnyReachable(localEps, 2500, 2)
