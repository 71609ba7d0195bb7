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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import org.koin.compose.koinInject

/**
 * Runs a blocking action with a shared busy-guard so Connect / Discover / Scan
 * can't overlap, and clears any prior error before starting.
 */
internal fun runAction(
    scope: CoroutineScope,
    wizardRunningState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    discoveringState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    testingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    infoState: MutableState<String?>,
    configState: MutableState<RouterConfig?>,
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

internal fun endpointLabel(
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
internal fun WizStepRow(step: WizStep) {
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
internal fun connectedViaHost(cfg: RouterConfig, reach: RouterReachability?): String? {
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

/*
 * Renders a console screen that sends RouterOS commands to the router the repository marks active,
 * and keeps a history of the commands that were run. All state is held in remembered Compose
 * variables inside SshTerminalScreen. The local run function is the single path that changes that
 * state after a command, and the typed-command, history and preset buttons all go through it. A
 * LaunchedEffect keyed on the active router ID clears the state whenever the router changes.
 * Sharing reads the last completed command rather than the text field; the output card shows its
 * answer.
 */
@Composable
fun SshTerminalScreen() {
    val repository = koinInject<RouterRepository>()
    val shareHelper = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()
    val activeRouterId by repository.activeRouterId.collectAsState()
    // commandPath is the editable field text and starts as the first preset, so the run button has
    // something to send on first display.
    var commandPath by remember { mutableStateOf("/system/resource/print") }
    // commandInput is not the field text: it holds only the last command whose response came back,
    // and it stays empty until then.
    var commandInput by remember { mutableStateOf("") }
    var running by remember { mutableStateOf(false) }
    // Newest first, with duplicates kept and no size limit.
    var history by remember { mutableStateOf(emptyList<String>()) }
    var result by remember { mutableStateOf<String?>(null) }

    // run sets the busy flag and the running placeholder before the coroutine starts, so buttons
    // gated on running disable on the next recomposition. The remaining updates happen only after
    // executeRouterCommand returns, in a scope tied to this composition.
    fun run(command: String) {
        val routerAtStart = activeRouterId
        running = true
        result = Strings.commandRunning
        scope.launch {
            val response = repository.executeRouterCommand(command)
            // A response that arrives after the active router changed is dropped, so the console
            // that was reset for the new router keeps its state.
            if (activeRouterId != routerAtStart) return@launch
            result = response.output
            running = false
            commandInput = command
            // The command is prepended without removing earlier copies. Running A then B gives [B,
            // A], and running A again gives [A, B, A].
            history = buildList { add(command); addAll(history) }
        }
    }

    // Reading the delegated state once into a plain val gives the effect key and the run button's
    // enabled check the same value within one composition.
    val activeRouterIdentifier = activeRouterId
    // Reset the console when the active router changes
    LaunchedEffect(activeRouterIdentifier) {
        // The effect also runs when the screen first enters composition, when these values are
        // already at their defaults, so only later changes of the key have a visible effect.
        result = null
        commandInput = ""
        history = emptyList()
        running = false
    }
    val presetCommands = listOf(
        "/system/resource/print",
        "/ip/cloud/print",
        "/ip/address/print",
        "/ip/hotspot/active/print",
        "/interface/print",
        "/ip/firewall/nat/print",
        "/ping address=8.8.8.8 count=4"
    )
    Column(
        modifier = Modifier.fillMaxSize().imePadding().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)
    ) {
        JpScreenHeader(
            title = Strings.routerConsole,
            subtitle = repository.activeRouter?.let { "${it.name} • chemin automatique" }
        )
        Text(
            "Les lectures compatibles utilisent l’API ; les autres commandes passent par SSH. Après une coupure, vérifiez le résultat avant de relancer une modification.",
            style = MaterialTheme.typography.bodySmall
        )
        // The card's visibility follows running alone, and its title and description are fixed
        // text.
        JpLoadingCard(
            visible = running,
            title = "Exécution de la commande",
            description = "Une commande à la fois • attente limitée à 30 secondes"
        )
        Text(
            Strings.consoleHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(
            value = commandPath,
            onValueChange = { commandPath = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Commande RouterOS") },
            singleLine = true,
            shape = MaterialTheme.shapes.medium
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            // Run is enabled only when nothing is running and a router ID is present. It sends the
            // field text exactly as typed, even if that text is blank or edited.
            JpPrimaryButton(
                text = if (running) Strings.running else Strings.runCommandLabel,
                onClick = { run(commandPath) },
                modifier = Modifier.weight(1f),
                enabled = !running && activeRouterIdentifier != null,
                false
            )
            // Shares commandInput, the last command that completed, and not the field text. The
            // button stays disabled until one response has come back. For example, after
            // /ip/address/print completes, that string is shared even if the field was edited
            // since.
            OutlinedButton(
                onClick = {
                    shareHelper.shareText(
                        title = "Commande RouterOS",
                        text = commandInput
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = commandInput.isNotBlank(),
                shape = MaterialTheme.shapes.medium
            ) {
                Icon(Icons.Default.Share, null, Modifier.height(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Partager la commande")
            }
        }
        // The label and buttons appear only once history has an entry, and they disappear again
        // when a router change clears the history.
        if (history.isNotEmpty()) {
            Text(
                Strings.consoleHistory,
                color = ObteLinColors.textMuted,
                style = MaterialTheme.typography.labelMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                verticalAlignment = Alignment.Top
            ) {
                // Each button copies its command into the field before running, so the field
                // matches what was sent. These buttons are gated only on running.
                history.forEach { previousCommand ->
                    OutlinedButton(
                        onClick = {
                            commandPath = previousCommand
                            run(previousCommand)
                        },
                        enabled = !running,
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Text(previousCommand, maxLines = 1)
                    }
                }
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs)
        ) {
            // Presets work like history buttons: they fill the field, then run. The ping preset
            // sends its address and count arguments as part of one command string.
            presetCommands.forEach { presetCommand ->
                OutlinedButton(
                    onClick = {
                        commandPath = presetCommand
                        run(presetCommand)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !running,
                    shape = MaterialTheme.shapes.medium
                ) {
                    Text(
                        text = presetCommand,
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        JpCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(Strings.consoleOutput, color = ObteLinColors.textMuted)
                // The card shows the last answer (or the running notice), falling back to the last
                // command, then the default path text, when none has come yet or after a router change.
                Text(
                    text = result ?: commandInput.ifBlank { "/system/resource/print" },
                    modifier = Modifier.fillMaxWidth(),
                    softWrap = true
                )
            }
        }
    }
}
