/*
 * Draws a full-width outlined button that launches a DisableCapsmanJob in the given coroutine
 * scope on each click. The class only carries the screen's shared states through to the job, which
 * updates them after stopping CAPsMAN. Unlike the start button, it has no enabled condition and no
 * message state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.wifi.CapsmanService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bouton d'arrêt de CAPsMAN. */
internal class DisableCapsmanButtonContent(
    private val scope: CoroutineScope,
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
    /**
     * The LazyItemScope receiver lets the list call this as an item body.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The job takes caps, status, repo, loading, statusState, ssid, aps, clients,
                    // bridges, bridge in that order. Keep it matched, because several of these
                    // share a MutableState type and a swap would still compile.
                    DisableCapsmanJob(
                        caps, status, repo, loading, statusState, ssid, aps, clients,
                        bridges, bridge,
                    ).run()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = disableCapsmanLabel,
        )
    }
}
