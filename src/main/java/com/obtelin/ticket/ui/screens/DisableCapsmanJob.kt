/*
 * Stops CAPsMAN for the flavor in the status snapshot, then hands the shared screen states to
 * reload.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.wifi.CapsmanService

/** Arrêt de CAPsMAN puis rechargement de l'état. */
internal class DisableCapsmanJob(
    private val caps: CapsmanService,
    private val status: CapsmanService.Status,
    private val repo: RouterRepository,
    private val loading: MutableState<Boolean>,
    private val statusState: MutableState<CapsmanService.Status?>,
    private val ssid: MutableState<String>,
    private val aps: MutableState<List<CapsmanService.Ap>>,
    private val clients: MutableState<List<CapsmanService.Client>>,
    private val bridges: MutableState<List<String>>,
    private val bridge: MutableState<String>,
) {
    suspend fun run() {
        // No message state is given to this job, so it reports nothing itself and only the
        // reloaded states reflect the result.
        caps.disable(status.flavor)
        // Called once disable returns, so the reload sees the router after the stop request.
        reload(caps, repo, loading, statusState, ssid, aps, clients, bridges, bridge)
    }
}
