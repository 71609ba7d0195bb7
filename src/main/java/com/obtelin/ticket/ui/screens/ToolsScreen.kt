/*
 * Shows a router diagnostics screen whose buttons launch coroutines that query RouterRepository
 * and print the result into one shared output card. The four helpers below all follow the same
 * order: set busy, write a placeholder headed by "> title", await the repository, replace the
 * placeholder with the result or an error, then clear busy. The host, output and busy states are
 * shared by every tool, so a new run overwrites the previous output. While busy is true, every
 * action button is disabled and a spinner appears next to the output label.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.pingReport
import com.obtelin.ticket.data.repository.repairInternet
import com.obtelin.ticket.data.repository.wanReport
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun ToolsScreen() {
    // The repository comes from Koin, so this screen uses whichever RouterRepository binding the
    // dependency graph provides.
    val repo = koinInject<RouterRepository>()
    // This scope is tied to the composition, so a running diagnostic is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Plain remember keeps this state across recompositions but not across configuration changes,
    // so a rotation resets the host to 8.8.8.8.
    var host by remember { mutableStateOf("8.8.8.8") }
    // This single buffer receives the output of every tool, so only the most recent run is
    // visible.
    var output by remember { mutableStateOf("") }
    // This flag disables every button in the screen and drives the spinner.
    var busy by remember { mutableStateOf(false) }

    // The vertical scroll and imePadding keep the host field and the buttons reachable when the
    // soft keyboard is open.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(Strings.tools)
        Text(
            Strings.toolsHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        JpCard {
            JpSectionHeader(Strings.connectivityTests)
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Host / IP") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                verticalAlignment = Alignment.Top,
            ) {
                JpPrimaryButton(
                    text = Strings.ping,
                    onClick = { pingApi(scope, repo, { busy = it }, { output = it }, host.trim(), 4, "${Strings.ping} ${host.trim()}") },
                    enabled = !busy && host.isNotBlank(),
                    modifier = Modifier.weight(1f),
                )
                // The trimmed host is inserted as-is into a command line for the router, with
                // count=1 and timeout=2s passed exactly as written.
                JpPrimaryButton(
                    text = Strings.traceroute,
                    onClick = {
                        runCommand(
                            scope, repo,
                            { busy = it }, { output = it },
                            "/tool traceroute address=${host.trim()} count=1 timeout=2s",
                            "${Strings.traceroute} ${host.trim()}",
                        )
                    },
                    enabled = !busy && host.isNotBlank(),
                    modifier = Modifier.weight(1f),
                )
            }
        }

        JpCard(containerColor = ObteLinColors.surfaceElevated) {
            JpSectionHeader(Strings.internetDiagnostic)
            Text(
                Strings.internetDiagnosticHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
                // This button uses a fixed IP target, so it tests reachability without needing a
                // name lookup.
                OutlinedButton(
                    onClick = { pingApi(scope, repo, { busy = it }, { output = it }, "8.8.8.8", 4, Strings.testInternet) },
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.testInternet) }
                // Targeting a hostname means the ping needs name resolution first, which is what
                // separates this test from the IP-only one beside it.
                OutlinedButton(
                    onClick = { pingApi(scope, repo, { busy = it }, { output = it }, "google.com", 3, Strings.testDns) },
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.testDns) }
            }
            // Unlike the other helpers, analyzeWanApi takes the repository as its last argument.
            OutlinedButton(
                onClick = { analyzeWanApi(scope, { busy = it }, { output = it }, repo) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            ) { Text(Strings.analyzeWan) }
        }

        JpCard {
            JpSectionHeader(Strings.autoRepair)
            Text(
                Strings.autoRepairHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The repair button is gated only by busy and does not depend on the host field.
            JpPrimaryButton(
                text = Strings.forceRepairInternet,
                onClick = { smartRepair(scope, repo, { busy = it }, { output = it }) },
                enabled = !busy,
            )
        }

        // Before any run, output is empty and busy is false, so the card stays hidden; it then
        // stays visible because every helper writes a placeholder first.
        AnimatedVisibility(
            visible = output.isNotBlank() || busy,
            enter = fadeIn() + expandVertically(),
        ) {
            JpCard {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        Strings.output,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The spinner shows only while a helper is running, next to the label of a
                    // card that is already visible.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = ObteLinColors.cyan,
                        )
                    }
                }
                // The minimum height of 140dp keeps the card from jumping in size when a short
                // placeholder is replaced by a long report.
                Text(
                    text = output.ifBlank { "…" },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp),
                )
            }
        }
    }
}

// Runs a router command over SSH and shows its output.
private fun runCommand(
    scope: CoroutineScope,
    repo: RouterRepository,
    setBusy: (Boolean) -> Unit,
    setOutput: (String) -> Unit,
    cmd: String,
    title: String,
) {
    // sshRun returns a Result, so success and failure are handled without a try block; the failure
    // text adds a hint about enabling SSH in the remote access hub.
    scope.launch {
        setBusy(true)
        setOutput("> $title\n\n...")
        repo.sshRun(cmd)
            .onSuccess { setOutput("> $title\n\n$it") }
            .onFailure {
                setOutput("> $title\n\n[erreur] ${it.message}\n\nAstuce : activez SSH dans le hub Acces distant.")
            }
        // This runs after whichever branch completed, re-enabling the buttons.
        setBusy(false)
    }
}

/**
 * Pings a target through the repository's pingReport and prints the report under the given title.
 */
private fun pingApi(
    scope: CoroutineScope,
    repo: RouterRepository,
    setBusy: (Boolean) -> Unit,
    setOutput: (String) -> Unit,
    target: String,
    count: Int,
    title: String,
) {
    scope.launch {
        setBusy(true)
        setOutput("> $title\n\n...")
        // pingReport yields the report directly rather than a Result, so this helper has no
        // separate error branch.
        val report = repo.pingReport(target, count)
        setOutput("> $title\n\n$report")
        setBusy(false)
    }
}

/**
 * Runs the WAN analysis and prints its report under the analyzeWan title.
 */
private fun analyzeWanApi(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setOutput: (String) -> Unit,
    repo: RouterRepository,
) {
    scope.launch {
        setBusy(true)
        setOutput("> ${Strings.analyzeWan}\n\n...")
        // runCatching turns any exception from wanReport into the "[erreur]" text, not an
        // unhandled failure.
        runCatching { repo.wanReport() }
            .onSuccess { setOutput("> ${Strings.analyzeWan}\n\n$it") }
            .onFailure { setOutput("> ${Strings.analyzeWan}\n\n[erreur] ${it.message}") }
        setBusy(false)
    }
}

// Runs the repair, then checks whether the internet is reachable again.
private fun smartRepair(
    scope: CoroutineScope,
    repo: RouterRepository,
    setBusy: (Boolean) -> Unit,
    setOutput: (String) -> Unit,
) {
    scope.launch {
        setBusy(true)
        // The placeholder announces WAN detection while repairInternet is running.
        setOutput("> ${Strings.forceRepairInternet}\n\n${Strings.detectingWan}…")
        repo.repairInternet()
            .onSuccess { actions ->
                val ok = repo.testInternet()
                // A true result shows the check mark with internetOk, and a false result shows the
                // cross with internetDown.
                val status = if (ok) "✓ ${Strings.internetOk}" else "✗ ${Strings.internetDown}"
                // Each repair action is printed on its own line, followed by the status line and
                // the closing repairDone marker.
                setOutput(
                    "> ${Strings.forceRepairInternet}\n\n${actions.joinToString("\n")}\n\n" +
                        "${Strings.internetStatus}: $status\n\n— ${Strings.repairDone} —",
                )
            }
            .onFailure {
                // A failed repair shows the error message followed by repairApiHint, and
                // testInternet is not called in this case.
                setOutput(
                    "> ${Strings.forceRepairInternet}\n\n[erreur] ${it.message}\n\n" +
                        Strings.repairApiHint,
                )
            }
        // busy is cleared only after the output has been written in whichever branch ran.
        setBusy(false)
    }
}
