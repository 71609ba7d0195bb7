/*
 * Renders a remote access screen whose scrolling content is a router console card under a top bar
 * with a back action. RemoteAccessScreen creates one RouterRepository, reloads the saved router
 * config into local state whenever the active router id changes, and passes the same repository to
 * SshTerminalScreen. The terminal keeps the input text, output text, running flag, recent command
 * history and current job in remembered state. Its local run function launches a coroutine that
 * streams command output chunks into the output state, while the Stop, Copy and Clear buttons read
 * or reset that same state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/* ─────────────────────────── data models ─────────────────────────── */

/** One step in the setup wizard. */
private data class WizStep(
    val number: Int,
    val title: String,
    val instruction: String,
    val tip: String = "",
    val hasConfigure: Boolean = false,
    val hasPing: Boolean = false
)

/* ══════════════════ SSH Terminal ══════════════════ */

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SshTerminalScreen(repository: com.obtelin.ticket.data.repository.RouterRepository) {
    /**
     * Short alias for the shared Strings object; every label and message in the console comes from
     * it.
     */
    val sp = Strings
    val context = LocalContext.current
    /**
     * Remembered so one helper instance lives across recompositions; the Copy button uses it to
     * put the output on the clipboard.
     */
    val shareHelper = remember { com.obtelin.ticket.platform.ShareHelper(context) }
    val scope = rememberCoroutineScope()
    val inputText = remember { mutableStateOf("") }
    /**
     * Output begins with the welcome text, and the Clear button restores exactly this value.
     */
    val outputText = remember { mutableStateOf(sp.terminalWelcome) }
    val isRunning = remember { mutableStateOf(false) }
    /**
     * Newest-first list of distinct commands that run keeps capped at 8 entries; the chip row
     * shows the first 4.
     */
    val history = remember { mutableStateOf(emptyList<String>()) }
    /**
     * Holds the coroutine of the current run so the Stop button can cancel it; each successful run
     * call replaces it.
     */
    val activeJob = remember { androidx.compose.runtime.mutableStateOf<kotlinx.coroutines.Job?>(null) }

    /**
     * Runs one command: trims it, needs an active router, non-blank text and no run in progress,
     * then records it in history and streams its output. For example, history [a, b, c] and
     * run("b") gives [b, a, c].
     */
    fun run(cmd: String) {
        val trimmed = cmd.trim()
        // Without an active router the call returns silently, leaving the output and history
        // unchanged.
        val routerId = repository.activeRouter?.id ?: return
        // History chips stay clickable during a run, so this flag check is what stops a second
        // stream from starting while one is active.
        if (trimmed.isBlank() || isRunning.value) return

        // Set before launching so that any further call, such as a chip tap or the Go key, is
        // rejected until the job finishes.
        isRunning.value = true
        // Newest command first, without duplicates, at most 8 entries
        history.value = (listOf(trimmed) + history.value.filter { it != trimmed }).take(8)

        // Launched in the composition's scope, so the stream is cancelled if this composable
        // leaves the screen.
        activeJob.value = scope.launch {
            val self = coroutineContext[kotlinx.coroutines.Job]
            // Cleared first so the new command's chunks replace the previous result instead of
            // being appended to it.
            outputText.value = ""
            try {
                // Each chunk is appended to the state, which recomposes the text and restarts the
                // auto-scroll effect below.
                repository.streamCommand(routerId, trimmed).collect { chunk ->
                    outputText.value += chunk
                }
                // A stream that completes with no visible text shows the noOutput message instead
                // of an empty box.
                if (outputText.value.isBlank()) {
                    outputText.value = sp.noOutput
                }
            } catch (e: CancellationException) {
                // Cancelled by user — mark the output so it's obvious
                if (activeJob.value === self) outputText.value = sp.terminalStopped
            } catch (e: Exception) {
                // Any other failure is shown as the error label plus the exception message, or the
                // unknown label when the message is null.
                outputText.value = "${sp.error}: ${e.message ?: sp.unknown}"
            } finally {
                // Runs on success, failure and cancellation alike, so the Run button always
                // returns.
                if (activeJob.value === self) isRunning.value = false
            }
        }
    }

    /**
     * All console controls sit in a single DarkCard with a 10 dp gap between rows.
     */
    DarkCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                sp.routerConsole,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                sp.routerConsoleDesc,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline
            )

            // Quick history buttons
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Show recent commands from history (max 4 shown as chips)
                history.value.take(4).forEachIndexed { _, cmd ->
                    OutlinedButton(
                        onClick = {
                            inputText.value = cmd
                            run(cmd)
                        },
                        modifier = Modifier.height(32.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        shape = RoundedCornerShape(RadiusSm)
                    ) {
                        // A null content description marks the icon as decorative; the command
                        // text beside it carries the meaning.
                        Icon(Icons.Default.History, null, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        // Only the label is cut to 25 characters; the click still fills the field
                        // with, and runs, the full command.
                        Text(
                            cmd.take(25),
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                // Default quick commands if no history yet
                if (history.value.isEmpty()) {
                    // These three defaults appear only while history is empty; once any command
                    // runs, history is non-empty and they are replaced by the history chips.
                    listOf("/interface print", "/ip address print", "/system resource print").forEach { cmd ->
                        OutlinedButton(
                            onClick = {
                                inputText.value = cmd
                                run(cmd)
                            },
                            modifier = Modifier.height(32.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                            shape = RoundedCornerShape(RadiusSm)
                        ) {
                            // Drops the leading slash and keeps 15 characters, so "/system
                            // resource print" shows "system resource" and "/ip address print"
                            // shows "ip address prin".
                            Text(
                                cmd.substringAfter("/").take(15),
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }

            // Input row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field is disabled while a command runs; the keyboard's Go action passes the
                // current text to run, which trims it.
                ThemedTextField(
                    value = inputText.value,
                    onValueChange = { inputText.value = it },
                    placeholder = { Text(sp.terminalPlaceholder, fontFamily = FontFamily.Monospace) },
                    modifier = Modifier.weight(1f),
                    enabled = !isRunning.value,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        imeAction = androidx.compose.ui.text.input.ImeAction.Go
                    ),
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onGo = { run(inputText.value) }
                    )
                )
                Spacer(Modifier.width(6.dp))
                // Exactly one of the Stop or Run buttons is shown, chosen by the running flag.
                if (isRunning.value) {
                    // Stop cancels the job and clears the flag right away; the job's finally block
                    // sets the same flag again once cancellation completes.
                    Button(
                        onClick = {
                            activeJob.value?.cancel()
                            isRunning.value = false
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError
                        ),
                        modifier = Modifier.height(40.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp)
                    ) {
                        // The spinner inside the Stop button signals that output is still
                        // streaming.
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 1.5.dp,
                            color = MaterialTheme.colorScheme.onError
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(sp.stop, style = MaterialTheme.typography.labelSmall)
                    }
                } else {
                    // Enabled only when the input is not blank; run still trims the text and
                    // applies its own checks.
                    Button(
                        onClick = { run(inputText.value) },
                        enabled = inputText.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        modifier = Modifier.height(40.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp)
                    ) {
                        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(sp.runAction, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // Output area — scrollable monospace
            val outputScroll = rememberScrollState()
            // Auto-scroll to bottom when output changes
            LaunchedEffect(outputText.value) {
                // Because the effect is keyed on the output text, every change cancels a pending
                // scroll and starts a new one; the short delay gives the new text a moment to be
                // measured so maxValue covers it.
                kotlinx.coroutines.delay(50)
                outputScroll.animateScrollTo(outputScroll.maxValue)
            }

            // Output height stays between 80 and 200 dp; longer text scrolls inside the surface.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 200.dp)
            ) {
                // Bottom arrangement keeps short output against the lower edge, next to where new
                // text arrives.
                Column(
                    modifier = Modifier.padding(10.dp).verticalScroll(outputScroll),
                    verticalArrangement = Arrangement.Bottom
                ) {
                    // An unlimited line count lets long command output wrap fully instead of being
                    // truncated.
                    Text(
                        outputText.value,
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = Int.MAX_VALUE
                    )
                }
            }

            // Action row: Copy + Clear + status
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Fetching status indicator
                if (isRunning.value && outputText.value == sp.fetchingAllData) {
                    // Shown only while a run is active and the output text equals the
                    // fetchingAllData message exactly; since run clears the output first, this
                    // holds only when the streamed text is that message.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            strokeWidth = 1.5.dp,
                            color = MaterialTheme.colorScheme.tertiary
                        )
                        Text(sp.fetchingAllData, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
                    }
                } else {
                    // The weighted spacer pushes the Copy and Clear buttons to the right edge when
                    // no status indicator is shown.
                    Spacer(Modifier.weight(1f))
                }

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(
                        onClick = {
                            if (outputText.value.isNotBlank()) {
                                // The blank check repeats the enabled condition; the clip is
                                // labelled with the console title.
                                shareHelper.copyToClipboard(outputText.value, Strings.routerConsole)
                            }
                        },
                        enabled = outputText.value.isNotBlank(),
                        modifier = Modifier.height(30.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        shape = RoundedCornerShape(RadiusSm)
                    ) {
                        Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(sp.copy, style = MaterialTheme.typography.labelSmall)
                    }
                    // Clear resets the text to the welcome message but leaves a running job alone,
                    // so later chunks append after the welcome text.
                    OutlinedButton(
                        onClick = {
                            outputText.value = sp.terminalWelcome
                        },
                        modifier = Modifier.height(30.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        shape = RoundedCornerShape(RadiusSm)
                    ) {
                        Icon(Icons.Default.ClearAll, null, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(sp.clear, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/* ═══════════════════ Remote Access Screen ═══════════════════ */

@Composable
fun RemoteAccessScreen(
    onNavigate: (String) -> Unit,
    onNavigateBack: () -> Unit,
    embedded: Boolean = false,
) {
    // Alias to the same Strings object that the terminal uses.
    val strings = Strings
    val context = LocalContext.current
    // Remembered so one repository serves both the config loader below and the terminal for the
    // life of this composition.
    val repository = remember { RouterRepository(context) }
    val scope = rememberCoroutineScope()

    // Hoisted expansion state, kept across configuration changes via rememberSaveable
    val expandedDiagnosis = androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf<Int?>(null)
    }
    // Starts with index 0, so the first step begins expanded, while the diagnosis section starts
    // collapsed with null.
    val expandedSteps = androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf<Int?>(0)
    }
    val diagnosing = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val diagnosis = androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf<RemoteAccessDiagnosis?>(null)
    }
    // Uses plain remember, unlike the saveable states around it, so the step list is rebuilt empty
    // after a configuration change.
    val wizSteps = remember { mutableStateOf<List<WizStep>>(emptyList()) }
    val showWizDialog = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val macInput = androidx.compose.runtime.saveable.rememberSaveable() { mutableStateOf("") }
    // Null means no bridge status to show; the config loader sets it when an ethernet name is
    // saved.
    val bridgeStatus = remember { mutableStateOf<String?>(null) }
    val bridgeRunning = remember { mutableStateOf(false) }
    val encryptEnabled = remember { mutableStateOf(false) }

    // Load saved config
    val savedRemoteEnforce = remember { mutableStateOf("") }
    val savedEthernetName = remember { mutableStateOf("") }
    // Port range defaults of 39000 and 39999 apply until a saved config supplies other values.
    val savedCustomPortLo = remember { mutableStateOf("39000") }
    val savedCustomPortHi = remember { mutableStateOf("39999") }

    // Keyed on the active router id, so the config reloads whenever the router changes; with no
    // active router nothing loads and the defaults stay.
    LaunchedEffect(repository.activeRouter?.id) {
        val rid = repository.activeRouter?.id
        if (rid != null) {
            // A missing config falls back to a default RouterConfig, whose empty fields then hit
            // the ifEmpty defaults below.
            val cfg = repository.loadRouterConfig() ?: com.obtelin.ticket.domain.model.RouterConfig()
            savedRemoteEnforce.value = cfg.remoteEnforce.ifEmpty { "" }
            savedEthernetName.value = cfg.ethernetName.ifEmpty { "" }
            savedCustomPortLo.value = cfg.customPortLo.ifEmpty { "39000" }
            savedCustomPortHi.value = cfg.customPortHi.ifEmpty { "39999" }
            // Only the text "yes", in any letter case, turns encryption on; every other value,
            // including empty, leaves it off.
            encryptEnabled.value = cfg.encryptEnable.equals("yes", ignoreCase = true)
            macInput.value = cfg.macAddress.ifEmpty { "" }
            // Bridge status derives from the saved ethernet name: non-blank gives
            // bridgeConfigured, blank gives null.
            bridgeStatus.value = if (cfg.ethernetName.isNotBlank()) strings.bridgeConfigured else null
        }
    }

    // The full-size Box hosts the Scaffold, whose inner padding keeps the list below the top bar.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                ObteLinTopBar(
                    title = strings.remoteAccess,
                    onNavigateBack = onNavigateBack
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // The list holds a single item, the console card followed by an 8 dp gap.
                item {
                    // Receives the screen's repository, so the console runs commands against the
                    // router that the config loader also reads.
                    SshTerminalScreen(repository)
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
