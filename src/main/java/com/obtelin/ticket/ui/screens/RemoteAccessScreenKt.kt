/*
 * Helpers for the remote-access screen: a guarded launcher for the Connect, Discover and Scan
 * actions, endpoint text built from the protocol status list, a wizard step row, and the choice of
 * which router address to show. runAction reads the shared busy flags, sets busyState, and clears
 * it when its coroutine ends, so only one action runs at a time. endpointFor resolves a protocol's
 * host and port, and endpointLabel formats that pair. connectedViaHost combines RouterConfig with
 * RouterReachability to choose between the VPN address and the local address.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs a blocking action with a shared busy-guard so Connect / Discover / Scan
 * can't overlap, and clears any prior error before starting.
 */
private fun runAction(
    scope: CoroutineScope,
    wizardRunningState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    discoveringState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    testingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    infoState: MutableState<String?>,
    configState: MutableState<RouterConfig>,
    repository: RouterRepository,
    hostInputState: MutableState<String>,
    userInputState: MutableState<String>,
    passwordInputState: MutableState<String>,
    apiPortInputState: MutableState<String>,
    sslPortInputState: MutableState<String>,
    sshPortInputState: MutableState<String>,
    webPortInputState: MutableState<String>,
    vpnHostInputState: MutableState<String>,
    vpnPortInputState: MutableState<String>,
    reachabilityState: MutableState<RouterReachability?>,
    protocolsState: MutableState<List<ProtocolStatus>>,
    remoteProtocolsState: MutableState<List<ProtocolStatus>>,
    pollJobState: MutableState<Job?>,
    actionJobState: MutableState<Job?>,
    action: suspend () -> Unit,
) {
    // If any of the five flags is already set, the call returns without launching a job and leaves
    // the error and info messages as they were.
    if (wizardRunningState.value || busyState.value || discoveringState.value ||
        scanningState.value || testingState.value
    ) return
    // busyState is set before launch returns, so a second call made in the same frame already sees
    // it and stops at the guard.
    busyState.value = true
    errorState.value = null
    infoState.value = null
    // The new job replaces whatever reference actionJobState held before.
    actionJobState.value = scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow a cancelled action
            // would be caught below, show up as an error and break cooperative cancellation.
            throw e
        } catch (e: Exception) {
            // A null message leaves errorState null, so a failure with no message shows no error
            // text.
            errorState.value = e.message
        } finally {
            // Runs on success, failure and cancellation alike, so busyState never stays set.
            busyState.value = false
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Endpoint helpers
// ─────────────────────────────────────────────────────────────────────────────

/**
 * The most useful endpoint to show/copy for a protocol. Prefers the host from the
 * protocol status list, falling back to the given host and port.
 */
private fun endpointFor(
    protocolsState: MutableState<List<ProtocolStatus>>,
    protocol: RouterProtocol,
    fallbackHost: String,
    fallbackPort: Int,
): Pair<String, Int> {
    // Only the first status entry for the protocol is used. A blank host falls back to both
    // fallback values, so the port the entry carries is ignored too.
    val found = protocolsState.value.firstOrNull { it.protocol == protocol }
    return if (found != null && found.host.isNotBlank()) found.host to found.port
    else fallbackHost to fallbackPort
}

private fun endpointLabel(
    protocolsState: MutableState<List<ProtocolStatus>>,
    protocol: RouterProtocol,
    fallbackHost: String,
    fallbackPort: Int,
): String {
    val (h, p) = endpointFor(protocolsState, protocol, fallbackHost, fallbackPort)
    // For example, host "r1" with port 8728 gives "r1:8728".
    return "$h:$p"
}

// ─────────────────────────────────────────────────────────────────────────────
// Connect wizard — step row
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun WizStepRow(step: WizStep) {
    // The success and failure colours are fixed and do not follow the theme. Pending and skipped
    // steps use the theme's muted colour.
    val accent = Color(0xFF34C759)
    val fail = Color(0xFFFF453A)
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Status glyph
        Row(
            Modifier.size(20.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph sits in a fixed 20 dp box, so step titles stay aligned whether a spinner
            // or a character is shown.
            when (step.status) {
                WizStatus.Running -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                    color = ObteLinColors.cyan,
                )
                WizStatus.Done -> Text("✓", color = accent, fontWeight = FontWeight.Bold)
                WizStatus.Failed -> Text("✕", color = fail, fontWeight = FontWeight.Bold)
                WizStatus.Skipped -> Text("–", color = muted)
                WizStatus.Pending -> Text("○", color = muted)
            }
        }
        // The weight lets the text column take the width left after the glyph, so long details
        // wrap instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(
                step.title,
                color = when (step.status) {
                    WizStatus.Pending -> muted
                    WizStatus.Failed -> fail
                    else -> MaterialTheme.colorScheme.onSurface
                },
                fontWeight = if (step.status == WizStatus.Running) FontWeight.SemiBold
                else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank detail adds no second line. A failed step shows its detail in the failure
            // colour.
            if (step.detail.isNotBlank()) {
                Text(
                    step.detail,
                    color = if (step.status == WizStatus.Failed) fail else muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Known host string apps would use to reach the router given config + reachability. */
private fun connectedViaHost(cfg: RouterConfig, reach: RouterReachability?): String? {
    // Without a reachability result, no address is reported.
    if (reach == null) return null
    // remote becomes "" when the VPN host is null or blank; otherwise it is that host with the API
    // port that portForHost gives for it.
    val remote = cfg.vpnHost()?.takeIf { it.isNotBlank() }?.let { h ->
        "$h:${cfg.portForHost(h, RouterProtocol.API)}"
    } ?: ""
    // The branches are checked in order. With useRemote set and the remote reachable, the VPN
    // address wins. Otherwise a reachable, non-blank local host is used. A reachable remote is the
    // last resort even when useRemote is off. If only the local side is reachable but cfg.host is
    // blank, the result is null.
    return when {
        cfg.useRemote && reach.remote && remote.isNotBlank() -> remote
        reach.local && cfg.host.isNotBlank() -> "${cfg.host}:${cfg.portForHost(cfg.host, RouterProtocol.API)}"
        reach.remote && remote.isNotBlank() -> remote
        else -> null
    }
}
