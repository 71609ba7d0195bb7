/*
 * Draws the primary button that starts CAPsMAN or updates its configuration, and launches an
 * EnableCapsmanJob in the given scope on each click. The class only passes the screen's shared
 * MutableState holders through, so the job writes into the same states the screen reads. The
 * LazyItemScope receiver on invoke lets it be called as an item body inside a lazy list.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bouton « Mettre CAPsMAN en marche / Mettre à jour ». */
internal class EnableCapsmanButtonContent(
    private val status: CapsmanService.Status,
    private val scope: CoroutineScope,
    private val caps: CapsmanService,
    private val repo: RouterRepository,
    private val bridge: MutableState<String>,
    private val ssid: MutableState<String>,
    private val pass: MutableState<String>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val statusState: MutableState<CapsmanService.Status?>,
    private val aps: MutableState<List<CapsmanService.Ap>>,
    private val clients: MutableState<List<CapsmanService.Client>>,
    private val bridges: MutableState<List<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The label follows status.enabled: an already enabled CAPsMAN gets the update wording,
        // otherwise the start wording, each given in French and English. The button is enabled
        // only when the bridge value is not blank.
        JpPrimaryButton(
            text = Strings.tr(
                if (status.enabled) "Mettre à jour CAPsMAN" else "Mettre CAPsMAN en marche",
                if (status.enabled) "Update CAPsMAN" else "Start CAPsMAN",
            ),
            onClick = {
                scope.launch {
                    // Arguments go in the job's parameter order, which differs from this class's,
                    // and several share a MutableState type, so a swap would still compile.
                    EnableCapsmanJob(
                        caps, status, ssid, pass, bridge, message, repo, loading,
                        statusState, aps, clients, bridges,
                    ).run()
                }
            },
            enabled = bridge.value.isNotBlank(),
        )
    }
}
