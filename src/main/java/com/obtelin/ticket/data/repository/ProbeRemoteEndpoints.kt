/*
 * Same uncached check for remote endpoints, passing 6000 instead of 2500.
 */
package com.obtelin.ticket.data.repository

internal suspend fun probeRemoteEndpoints(remoteEps: List<Pair<String, Int>>): Pair<Boolean, Int> =
    RouterRepository.probeRouterDetailedUncachedAnyReachable(remoteEps, 6000, 2)
