/*
 * Draws the protocols block of the remote access screen: a header row with a probe button, a
 * warning that counts protocols not reachable from outside, and the RouterOS API row. All state
 * lives in MutableState holders owned by the caller, so values read here recompose the block when
 * probe or runAction change them. The probe button passes its share of that state to probe. The
 * API row's action passes every input field, status list and job holder to runAction, together
 * with EnableRemoteServices built from the repository and the message state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Protocolos: cabecera con sondeo, aviso de los no expuestos en remoto y la fila de la API. */
internal class RemoteAccessProtocolsSection(
    private val cfg: RouterConfig,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val probing: MutableState<Boolean>,
    private val activating: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val credBusy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val reach: MutableState<RouterReachability?>,
    private val statuses: MutableState<List<ProtocolStatus>>,
    private val publicStatuses: MutableState<List<ProtocolStatus>>,
    private val router: MutableState<RouterConfig?>,
    private val probeJob: MutableState<Job?>,
    private val message: MutableState<String?>,
    private val initializing: MutableState<Boolean>,
    private val localHostInput: MutableState<String>,
    private val remoteHostInput: MutableState<String>,
    private val sshPortInput: MutableState<String>,
    private val winboxPortInput: MutableState<String>,
    private val webPortInput: MutableState<String>,
    private val gwApiPortInput: MutableState<String>,
    private val gwWinboxPortInput: MutableState<String>,
    private val gwSshPortInput: MutableState<String>,
    private val gwWebPortInput: MutableState<String>,
    private val actionJob: MutableState<Job?>,
) {
    /**
     * This is an extension on ColumnScope, so it can only be called from a column's content, and
     * its children stack vertically in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            JpSectionHeader("Protocoles")
            // The button is disabled while probing is true, so a second probe cannot start until
            // the running one clears the flag.
            OutlinedButton(
                shape = MaterialTheme.shapes.medium,
                enabled = !probing.value,
                onClick = { probe(scope, probing, activating, busy, credBusy, error, repo, reach, statuses, publicStatuses, router, probeJob) },
            ) {
                // While probing, a 14 dp spinner and an 8 dp gap appear before the label. The
                // label text stays the same.
                if (probing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text("Probar protocolos")
            }
        }
        val publicList = publicStatuses.value
        // An empty public list means no outside results exist yet, so no warning is shown rather
        // than one claiming everything is unreachable.
        if (publicList.isNotEmpty()) {
            val notExposed = publicList.count { !it.reachable }
            if (notExposed > 0) {
                // Every literal "%d" in the localized text is replaced with the count. For
                // example, 2 unreachable entries out of 5 put "2" in the message.
                val warn = "⚠ " + Strings.notExposedRemotely.replace("%d", notExposed.toString())
                Text(
                    warn,
                    style = MaterialTheme.typography.bodySmall,
                    color = ObteLinColors.error,
                )
            }
        }
        // The host and port come from cfg, the config given to this class, not from the router
        // state. Only the statuses list comes from the live state.
        val apiEndpoint = endpointLabel(statuses, RouterProtocol.API, cfg.serviceHost(), cfg.apiPortEff())
        // firstOrNull yields null when no API entry exists yet, and the row then receives no local
        // or public status.
        val apiStatus = statuses.value.firstOrNull { it.protocol == RouterProtocol.API }
        val apiPublic = publicStatuses.value.firstOrNull { it.protocol == RouterProtocol.API }
        ProtocolRow("API RouterOS", apiEndpoint, apiStatus, Strings.testConnectionLabel, {
            runAction(
                scope, initializing, busy, activating, credBusy, probing, error, message, router, repo,
                localHostInput, remoteHostInput, sshPortInput, winboxPortInput, webPortInput,
                gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput,
                reach, statuses, publicStatuses, probeJob, actionJob,
                EnableRemoteServices(repo, message)::invoke,
            )
        }, secondaryStatus = apiPublic)
    }
}
