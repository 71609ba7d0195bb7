/*
 * Launches the local and remote probes together in the caller's scope before awaiting either, so
 * they overlap; the pair is (local, remote).
 */
package com.obtelin.ticket.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 同時探測本地與遠端端點。 */
internal suspend fun CoroutineScope.probeLocalAndRemote(
    localEps: List<Pair<String, Int>>,
    remoteEps: List<Pair<String, Int>>,
): Pair<Pair<Boolean, Int>, Pair<Boolean, Int>> {
    val localDef = async { probeLocalEndpoints(localEps) }
    val remoteDef = async { probeRemoteEndpoints(remoteEps) }
    return localDef.await() to remoteDef.await()
}
