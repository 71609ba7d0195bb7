/*
 * Renders the remote-diagnostic section inside a Column: two buttons start a feasibility check or
 * a professional ping, and the text below shows results read from the same MutableState holders
 * those actions receive. All state is owned by the caller and passed in, so the buttons, spinner
 * and result lines recompose whenever remoteBusy, remoteDiag or remotePing change. Both buttons
 * read the shared remoteBusy flag, so while it is true neither can be pressed.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.domain.model.RemoteFeasibility
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.RemoteDiagnosticScreenColumnContent(
    activeRouterId: State<String?>,
    scope: CoroutineScope,
    repository: RouterRepository,
    remoteBusy: MutableState<Boolean>,
    remoteDiag: MutableState<RemoteAccessDiagnosis?>,
    remoteDiagError: MutableState<String?>,
    removeMessage: MutableState<String?>,
    actionJob: MutableState<Job?>,
    remotePing: MutableState<PingStats?>,
) {
    JpSectionHeader(Strings.checkFeasibility)
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        // Both buttons use weight 1f, so they split the row width equally.
        OutlinedButton(
            onClick = {
                checkFeasibility(
                    repository, remoteDiag, scope, remoteBusy,
                    activeRouterId, remoteDiagError, removeMessage, actionJob,
                )
            },
            modifier = Modifier.weight(1f),
            enabled = !remoteBusy.value,
            shape = MaterialTheme.shapes.medium,
        ) {
            // Show a small spinner while a remote check is running
            if (remoteBusy.value) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            } else {
                Text(Strings.checkFeasibility)
            }
        }
        // Receives the same shared holders as the feasibility button but is handed remotePing
        // instead of remoteDiag; it shows no spinner, only its disabled state while busy.
        OutlinedButton(
            onClick = {
                runProfessionalPing(
                    repository, remotePing, scope, remoteBusy,
                    activeRouterId, remoteDiagError, removeMessage, actionJob,
                )
            },
            modifier = Modifier.weight(1f),
            enabled = !remoteBusy.value,
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(Strings.professionalPing)
        }
    }

    // Reading the state into a local lets the null check smart-cast it for the rest of the block.
    val diagnosis = remoteDiag.value
    if (diagnosis != null) {
        // The when must cover every RemoteFeasibility value, so a new enum value will not compile
        // until a label and colour are added here; DIRECT_POSSIBLE and VPN_ONLY share the success
        // colour.
        val (label, color) = when (diagnosis.feasibility) {
            RemoteFeasibility.DIRECT_POSSIBLE -> Strings.feasibilityDirect to ObteLinColors.success
            RemoteFeasibility.VPN_ONLY -> Strings.feasibilityVpnOnly to ObteLinColors.success
            RemoteFeasibility.NO_INTERNET -> Strings.feasibilityNoInternet to ObteLinColors.error
            RemoteFeasibility.UNKNOWN -> Strings.feasibilityUnknown to ObteLinColors.textMuted
        }
        Text(
            label,
            color = color,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank address, empty or whitespace only, hides the line rather than printing a label
        // with no value.
        if (diagnosis.publicAddress.isNotBlank()) {
            Text(
                "${Strings.publicAddress}: ${diagnosis.publicAddress}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    val stats = remotePing.value
    if (stats != null) {
        Text(
            "${Strings.professionalPing} \u2014 ${stats.target}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        // Any loss above zero turns the line error-coloured, so a lossPercent of 10 shows red and
        // only 0 shows green.
        Text(
            "${Strings.pingSentReceived}: ${stats.sent} / ${stats.received}   \u2022   ${Strings.pingLoss}: ${stats.lossPercent}%",
            color = if (stats.lossPercent > 0) ObteLinColors.error else ObteLinColors.success,
            style = MaterialTheme.typography.bodySmall,
        )
        // When timesMs is empty, min, average and max are omitted, leaving only the sent/received
        // counts and the loss line.
        if (stats.timesMs.isNotEmpty()) {
            Text(
                "${Strings.pingMinAvgMax}: ${stats.minMs} / ${stats.avgMs} / ${stats.maxMs} ms",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
