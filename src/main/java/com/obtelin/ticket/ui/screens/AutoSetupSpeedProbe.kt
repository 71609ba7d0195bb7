/*
 * Implements the suspend (CoroutineScope) -> Unit type, so an instance can be handed to any code
 * expecting that function and launched.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

// Mesure du débit et de la latence du lien ; publie les valeurs puis coupe l'indicateur de mesure.

internal class AutoSetupSpeedProbe(
    private val repo: RouterRepository,
    private val speedMbpsState: MutableState<Double?>,
    private val latencyMsState: MutableState<Double?>,
    private val speedRunningState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The repository call returns a pair, destructured as throughput in Mbps and latency in
        // ms.
        val (mbps, latency) = repo.setupSpeedProbe()
        // The running flag is lowered last, after both results are published.
        speedMbpsState.value = mbps; latencyMsState.value = latency; speedRunningState.value = false
    }
}
