/*
 * Renders a console screen that sends RouterOS commands to the router the repository marks active,
 * and keeps a history of the commands that were run. All state is held in remembered Compose
 * variables inside SshTerminalScreen. The local run function is the single path that changes that
 * state after a command, and the typed-command, history and preset buttons all go through it. A
 * LaunchedEffect keyed on the active router ID clears the state whenever the router changes.
 * Sharing and the output card read the last completed command rather than the text field.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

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
        running = true
        result = Strings.commandRunning
        scope.launch {
            val response = repository.executeRouterCommand(command)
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
                        subject = "Commande RouterOS",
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
                // The card shows commandInput, falling back to the default path text when no
                // command has completed yet or after a router change.
                Text(
                    text = commandInput.ifBlank { "/system/resource/print" },
                    modifier = Modifier.fillMaxWidth(),
                    softWrap = true
                )
            }
        }
    }
}
