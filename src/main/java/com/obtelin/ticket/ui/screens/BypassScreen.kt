/*
 * Shows the router's captive-portal bypass state and lets the user change it. On first composition
 * it loads a BypassService.Status, then lists neighbors, the bypass rules this app tagged, and
 * ports, and any row can start an action. Every action goes through act, which sets a busy label,
 * runs the service call in the screen's coroutine scope, posts a success or refusal message and
 * then calls reload so the lists match the router again. State lives only in BypassScreen and
 * reaches the rows as setter lambdas. The liberating and showManualMac states drive the two
 * dialogs.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Contourner le portail : appareils vus par le routeur, règles de
 * contournement existantes, ajout d'un appareil par MAC saisi à la main
 * et libération d'un port après confirmation.
 */
@Composable
fun BypassScreen() {
    val service = koinInject<BypassService>()
    // The scope is tied to this composition, so coroutines launched by act are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful read; reload sets it only on success, so a failed
    // reload keeps the previous status.
    var status by remember { mutableStateOf<BypassService.Status?>(null) }
    // Starts true so the status section stays hidden until the first reload finishes.
    var loading by remember { mutableStateOf(true) }
    // Holds the label of the running action, such as "manual", and is null when idle.
    var busy by remember { mutableStateOf<String?>(null) }
    // The Boolean marks success and the String is the text shown by MessageItem.
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var showManualMac by remember { mutableStateOf(false) }
    // A non-null port opens the confirmation dialog below; the row only requests it and does not
    // act.
    var liberating by remember { mutableStateOf<BypassService.Port?>(null) }

    // The Unit key runs this once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { reload(service, { loading = it }, { status = it }, { message = it }) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            HeaderItem(scope, service, { loading = it }, { status = it }, { message = it })
        }
        item { LoadingNote(loading) }
        message?.let { (ok, text) -> item { MessageItem(text, ok) } }

        // takeIf hides the whole status section while loading, so after every action the lists
        // disappear until the reload completes.
        status?.takeIf { !loading }?.let { s ->
            item {
                StatusItem(s, scope, service, { busy = it }, { message = it }, { loading = it }, { status = it })
            }
            item { NeighborsHeader() }
            if (s.neighbors.isEmpty()) item { NoNeighborsNote() }
            // Keys are prefixed "n", "r" and "p" so a MAC, a rule id and a port name cannot
            // collide in one LazyColumn; lazy keys must be unique, so each neighbor MAC is assumed
            // to appear once.
            items(s.neighbors.size, key = { "n${s.neighbors[it].mac}" }) { i ->
                NeighborRow(
                    s.neighbors[i],
                    scope, service, { busy = it }, { message = it },
                    { loading = it }, { status = it }, busy,
                )
            }
            item { ManualAddItem { showManualMac = true } }

            // Only rules whose comment starts with "jpc-bypass" are listed; a missing comment
            // counts as an empty string and is filtered out.
            val mine = s.bypassRules.filter {
                (it["comment"] ?: "").startsWith("jpc-bypass")
            }
            if (mine.isNotEmpty()) {
                // The key reads the ".id" entry; if that entry is absent the key becomes "rnull".
                items(mine.size, key = { "r${mine[it][".id"]}" }) { i ->
                    RuleRow(
                        mine[i],
                        scope, service, { busy = it }, { message = it },
                        { loading = it }, { status = it }, busy,
                    )
                }
            }

            item { RulesHeader() }
            // Ports are listed whenever status is shown, and request routes a liberation through
            // the confirmation dialog first.
            items(s.ports.size, key = { "p${s.ports[it].name}" }) { i ->
                PortRow(
                    s.ports[i], s, scope, service, { busy = it }, { message = it },
                    { loading = it }, { status = it },
                    request = { liberating = it }, busy = busy,
                )
            }
        }
    }

    // Confirmation de la libération d'un port.
    liberating?.let { port ->
        AlertDialog(
            onDismissRequest = { liberating = null },
            confirmButton = {
                PortConfirmButton(
                    scope, service, port,
                    { liberating = null }, { busy = it }, { message = it },
                    { loading = it }, { status = it },
                )
            },
            dismissButton = {
                TextButton(onClick = { liberating = null }) { DismissLabel() }
            },
            title = { Text(Strings.tr("Libérer ${port.name} ?", "Free ${port.name}?")) },
            text = {
                Text(
                    Strings.tr(
                        "Les appareils branchés sur ${port.name} recevront " +
                            "une adresse 10.77.0.x et navigueront sans " +
                            "portail ni jeton. Si votre téléphone est relié " +
                            "au routeur par ce port, il sera déconnecté un " +
                            "instant.",
                        "Devices on this port will browse without the " +
                            "portal.",
                    ),
                )
            },
        )
    }

    // Ajout manuel d'un appareil par MAC.
    if (showManualMac) {
        // Remembered inside the if branch, so both fields are dropped when the dialog closes and
        // start empty when it reopens.
        var mac by remember { mutableStateOf("") }
        var label by remember { mutableStateOf("") }
        // Confirm closes the dialog before acting, and the message names the label or, if it is
        // blank, the MAC; the service still receives the label as typed.
        AlertDialog(
            onDismissRequest = { showManualMac = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showManualMac = false
                        val name = label.ifBlank { mac }
                        act(
                            scope, { busy = it }, { message = it }, service,
                            { loading = it }, { status = it }, "manual",
                            Strings.tr("« $name » ne demandera plus le portail.", "Bypassed."),
                        ) { service.bypassMac(mac, label) }
                    },
                    enabled = mac.isNotBlank(),
                ) { AddLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showManualMac = false }) { CancelLabel() }
            },
            title = { AddDeviceTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // take(17) caps input at six two-character groups plus five separators (6 × 2
                    // + 5 = 17).
                    OutlinedTextField(
                        value = mac,
                        onValueChange = { mac = it.take(17) },
                        label = { MacFieldLabel() },
                        singleLine = true,
                    )
                    // Labels are cut to 30 characters as they are typed.
                    OutlinedTextField(
                        value = label,
                        onValueChange = { label = it.take(30) },
                        label = { LabelFieldLabel() },
                        singleLine = true,
                    )
                    Text(
                        Strings.tr(
                            "Le routeur doit être en mode routeur (NAT). " +
                                "En mode pont, libérez plutôt son port.",
                            "Router must be in NAT mode.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }
}

// ---------------------------------------------------------------------------
// Actions.
// ---------------------------------------------------------------------------

private suspend fun reload(
    service: BypassService,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
) {
    // Loading is raised first, which hides the status section until the read ends.
    setLoading(true)
    service.status().onSuccess { setStatus(it) }
        .onFailure {
            // A failure with no exception message falls back to a fixed text.
            setMessage(false to (it.message ?: "Lecture impossible"))
        }
    // Runs after either Result branch, so the lists come back whether or not the read worked.
    setLoading(false)
}

/** reload for the header, which holds the screen's state in holders. */
internal suspend fun reload(
    service: BypassService,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<BypassService.Status?>,
    message: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
) = reload(service, { loading.value = it }, { status.value = it }, { message.value = it })

/**
 * Shared by every row and dialog action; label identifies the action in busy, and block must
 * report its outcome as a Result.
 */
internal fun act(
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    setMessage: (Pair<Boolean, String>?) -> Unit,
    service: BypassService,
    setLoading: (Boolean) -> Unit,
    setStatus: (BypassService.Status?) -> Unit,
    label: String,
    okMessage: String,
    block: suspend () -> Result<*>,
) {
    // Set before launching, so the busy state applies from the next frame, before the call starts.
    setBusy(label)
    scope.launch {
        block()
            .onSuccess { setMessage(true to okMessage) }
            .onFailure {
                // A failure replaces any earlier message with the router's refusal text.
                setMessage(
                    false to Strings.tr(
                        "Le routeur a refusé : ${it.message}",
                        "Router refused: ${it.message}",
                    ),
                )
            }
        // Busy is cleared before the reload, so the action counts as finished even while the lists
        // refresh.
        setBusy(null)
        // Reloads after success and failure alike, so the screen always shows the router's state
        // after the attempt.
        reload(service, setLoading, setStatus, setMessage)
    }
}

// ---------------------------------------------------------------------------
// Rendu.
// ---------------------------------------------------------------------------

@Composable
internal fun DeviceRow(
    title: String,
    subtitle: String,
    accent: Color,
    actions: @Composable () -> Unit,
) {
    // Shared row layout: a status dot, a title and subtitle column, and trailing content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 10dp circle filled with accent works as the row's status indicator.
        Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(accent))
        // weight(1f) gives the text all remaining width, which keeps the trailing content at the
        // right edge.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // A blank subtitle is skipped so rows without detail stay one line tall.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The caller's trailing slot, placed after the text column.
        actions()
    }
}
