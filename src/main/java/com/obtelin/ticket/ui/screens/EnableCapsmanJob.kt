/*
 * Runs the CAPsMAN start-or-update action as a suspend call. It sends the snapshot's flavor, the
 * current SSID, password and bridge to the service. It then stores the outcome as a success flag
 * with a message and hands every shared screen state to reload. The button creates a fresh
 * instance on each click, so field values are read when run starts.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.ui.i18n.Strings

/** Le lancement coroutine de « Mettre en marche / Mettre à jour ». */
internal class EnableCapsmanJob(
    private val caps: CapsmanService,
    private val status: CapsmanService.Status,
    private val ssid: MutableState<String>,
    private val pass: MutableState<String>,
    private val bridge: MutableState<String>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val repo: RouterRepository,
    private val loading: MutableState<Boolean>,
    private val statusState: MutableState<CapsmanService.Status?>,
    private val aps: MutableState<List<CapsmanService.Ap>>,
    private val clients: MutableState<List<CapsmanService.Client>>,
    private val bridges: MutableState<List<String>>,
) {
    suspend fun run() {
        // status is the snapshot given at construction, so flavor comes from the state shown when
        // the button was drawn.
        caps.enable(status.flavor, ssid.value, pass.value, bridge.value)
            .onSuccess {
                // The message pair is true plus the translated text; on failure it becomes false
                // with the exception message, or "Échec" when that is null.
                message.value =
                    true to Strings.tr(
                        "CAPsMAN actif : les points d'accès en mode CAP reçoivent « ${ssid.value} ».",
                        "Started.",
                    )
            }
            .onFailure { message.value = false to (it.message ?: "Échec") }
        // Reached after either branch, so reload runs whether enabling succeeded or failed.
        reload(caps, repo, loading, statusState, ssid, aps, clients, bridges, bridge)
    }
}
