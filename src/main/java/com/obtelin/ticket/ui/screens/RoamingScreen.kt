/*
 * Shows and manages the roaming hotspot: routers with a roaming on/off switch, a shared pool of
 * tickets that can be generated in batches or deleted, and the current client sessions. All data
 * comes from the injected RouterRepository. reload() fetches routers, vouchers and sessions one
 * after another into Compose state. Every action (toggle, delete, generate) calls the repository
 * first and then reload(), so the lists always come back from the server rather than being edited
 * locally. One message slot shows the latest success or error, and the tab index decides which
 * list the LazyColumn renders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.cloud.RoamingRouter
import com.obtelin.ticket.data.cloud.RoamingSession
import com.obtelin.ticket.data.cloud.RoamingVoucher
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.roamingDeleteVoucher
import com.obtelin.ticket.data.repository.roamingGenerate
import com.obtelin.ticket.data.repository.setRoaming
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Integer division truncates rather than rounds. From 1 GiB up it keeps one decimal, so
 * 1_610_612_736 bytes gives 15 / 10.0 = "1.5 Go". Below that it shows whole mebibytes, so
 * 1_572_864 gives "1 Mo" and 500_000 gives "0 Mo".
 */
internal fun gb(b: Long): String =
    if (b >= 1_073_741_824) "${(b * 10 / 1_073_741_824) / 10.0} Go"
    else "${b / 1_048_576} Mo"

/**
 * Stateless entry point: everything it shows is loaded by the screen itself through the
 * repository.
 */
@Composable
fun RoamingScreen() {
    val repo: RouterRepository = koinInject()
    // Coroutines launched here are cancelled when the screen leaves composition, including any
    // pending repository call or reload.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // The three lists use plain remember, so they are lost on configuration change and refilled by
    // the LaunchedEffect below.
    val routersState = remember { mutableStateOf(emptyList<RoamingRouter>()) }
    var routers by routersState
    val vouchersState = remember { mutableStateOf(emptyList<RoamingVoucher>()) }
    var vouchers by vouchersState
    val sessionsState = remember { mutableStateOf(emptyList<RoamingSession>()) }
    var sessions by sessionsState
    // Starts true so the counts, tabs and lists stay hidden until the first reload completes.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Saveable, so the selected tab survives recreation while the data is fetched again.
    var tab by rememberSaveable { mutableStateOf(0) } // 0 = routeurs, 1 = tickets, sinon sessions
    // The Boolean picks the colour (true means primary, false means error). The message is only
    // ever replaced, never cleared.
    val messageState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var message by messageState

    var showGen by remember { mutableStateOf(false) }
    // Codes from the last successful generation. They stay on screen until another generation
    // succeeds.
    var generated by remember { mutableStateOf(emptyList<String>()) }
    // Id of the router whose switch is disabled while its setRoaming request runs. Null means no
    // switch is disabled.
    var busyId by remember { mutableStateOf<Int?>(null) }

    // Only a router fetch failure reports a message. If vouchers or sessions fail, their previous
    // lists are kept silently. loading is reset at the end whichever calls failed.
    suspend fun reload() = reload(repo, loadingState, routersState, messageState, vouchersState, sessionsState)

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    // Counts routers with the roaming flag set and is recomputed on every recomposition from the
    // current list.
    val activeRouters = routers.count { it.roaming }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)
    ) {
        item {
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Hotspot itinérant",
                        style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "Routeurs de vente reliés en réseau privé. Base de tickets commune : " +
                            "un client peut acheter un ticket aux routeurs A et B et s'y connecter à tous les deux.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Each tap starts its own reload, and nothing stops several reloads from running
                // at once.
                OutlinedButton(onClick = { scope.launch { reload() } }) { Text("Rafraîchir") }
            }
        }
        item {
            // The item always exists and is simply empty when not loading.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Adds the message row only when a message is set.
        message?.let { (ok, text) ->
            item {
                Text(
                    text,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                )
            }
        }

        // During every reload the whole body collapses, including the data already loaded, and
        // reappears once loading is false.
        if (!loading) {
            item {
                Text("Routeurs en itinérance : $activeRouters",
                    style = MaterialTheme.typography.titleSmall)
            }
            item {
                Text("${vouchers.size} tickets · ${sessions.size} sessions actives",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    // Chip indexes 0, 1 and 2 match the tab values, and any other value falls to
                    // the sessions branch.
                    listOf("Routeurs", "Tickets", "Sessions").forEachIndexed { index, label ->
                        FilterChip(selected = tab == index, onClick = { tab = index },
                            label = { Text(label) })
                    }
                }
            }

            when (tab) {
                0 -> {
                    // When the list is empty, the items call that follows adds nothing, so only
                    // this hint shows.
                    if (routers.isEmpty()) item {
                        Text("Aucun routeur.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The r, v and s key prefixes keep router, voucher and session keys distinct
                    // in the shared LazyColumn even when ids coincide.
                    items(routers, key = { "r${it.id}" }) { r ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.fillMaxWidth().padding(ObteLinSpacing.sm),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(r.name, fontWeight = FontWeight.SemiBold)
                                    // The label comes from the roaming flag alone, not from a
                                    // separate connectivity check.
                                    Text(if (r.roaming) "En ligne" else "Hors ligne",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // checked always shows the server value, so the switch only flips
                                // once reload brings back the updated router. Tapping a second
                                // router's switch replaces busyId, which re-enables the first one
                                // while its request is still running.
                                Switch(
                                    checked = r.roaming,
                                    enabled = busyId != r.id,
                                    onCheckedChange = { on ->
                                        busyId = r.id
                                        scope.launch {
                                            // The result is not used on success. The change
                                            // appears only through the reload that follows.
                                            repo.setRoaming(r.id, on)
                                                .onFailure { message = false to (it.message ?: "Serveur injoignable") }
                                            // busyId is cleared before reload finishes, so the
                                            // switch is enabled again while it still shows the old
                                            // value.
                                            busyId = null
                                            reload()
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
                1 -> {
                    item {
                        // Only opens the dialog. Generation happens from its confirm button.
                        Button(onClick = { showGen = true }) { Text("Générer") }
                    }
                    if (generated.isNotEmpty()) item {
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth().padding(ObteLinSpacing.sm),
                                verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                                Text("${generated.size} tickets créés", fontWeight = FontWeight.SemiBold)
                                // Codes are space-separated for display, while the copy below uses
                                // one code per line.
                                Text(generated.joinToString(" "), style = MaterialTheme.typography.bodySmall)
                                OutlinedButton(onClick = {
                                    clipboard.setText(AnnotatedString(generated.joinToString("\n")))
                                    message = true to "Codes copiés"
                                }) { Text("Copier") }
                            }
                        }
                    }
                    // Refers to the generation button shown above.
                    if (vouchers.isEmpty()) item {
                        Text("Aucun ticket. Générez un lot avec le bouton.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // At most 400 vouchers are rendered, while the header count above uses the
                    // full list size.
                    items(vouchers.take(400), key = { "v${it.id}" }) { v ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.fillMaxWidth().padding(ObteLinSpacing.sm),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(v.code, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                // Blocks or enables the ticket on the server, then reloads.
                                TextButton(onClick = {
                                    scope.launch(block = VoucherToggleAction(repo, v, loadingState, routersState,
                                        messageState, vouchersState, sessionsState))
                                }) { VoucherToggleLabel(v) }
                                TextButton(onClick = {
                                    scope.launch {
                                        // Deletes immediately without confirmation, then reloads
                                        // after either success or failure.
                                        repo.roamingDeleteVoucher(v.id)
                                            .onFailure { message = false to (it.message ?: "Serveur injoignable") }
                                        reload()
                                    }
                                }) { Text("Supprimer") }
                            }
                        }
                    }
                }
                else -> {
                    if (sessions.isEmpty()) item {
                        Text("Aucun client connecté.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Sessions have no id here, so the key joins code, routerId and startedAt
                    // without separators.
                    items(sessions, key = { "s${it.code}${it.routerId}${it.startedAt}" }) { s ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth().padding(ObteLinSpacing.sm)) {
                                Text(s.code, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${s.routerId} · ${s.startedAt} · ${gb(s.bytes)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The form fields are declared inside this branch, so their state is dropped when the dialog
    // closes, and every opening starts from these defaults.
    if (showGen) {
        var genCount by remember { mutableStateOf("20") }
        var genPrefix by remember { mutableStateOf("R") }
        var genLength by remember { mutableStateOf("6") }
        var genBatch by remember { mutableStateOf("Journée partout") }
        var rfHours by remember { mutableStateOf("24") }
        var rfDataGb by remember { mutableStateOf("") }
        var rfRate by remember { mutableStateOf("2M/2M") }
        var rfDevices by remember { mutableStateOf("1") }
        var rfPrice by remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showGen = false },
            confirmButton = {
                TextButton(onClick = {
                    showGen = false
                    scope.launch {
                        // Blank or unparsable fields get fallbacks: count 0, length 6, devices 1,
                        // price 0, data 0.0. Blank hours gives 1 hour, so 3600 seconds. "24" gives
                        // 86_400 seconds. The dialog is already closed before this call, and
                        // generated is replaced only on success.
                        repo.roamingGenerate(
                            count = genCount.toIntOrNull() ?: 0,
                            prefix = genPrefix,
                            length = genLength.toIntOrNull() ?: 6,
                            batchName = genBatch,
                            sessionTimeoutSeconds = (rfHours.toIntOrNull() ?: 1) * 3600,
                            dataLimitGb = rfDataGb.toDoubleOrNull() ?: 0.0,
                            rateLimit = rfRate,
                            deviceLimit = rfDevices.toIntOrNull() ?: 1,
                            price = rfPrice.toIntOrNull() ?: 0
                        ).onSuccess { generated = it.codes }
                            .onFailure { message = false to (it.message ?: "Serveur injoignable") }
                        // Runs after success or failure, so the ticket list and counts reflect
                        // whatever the server now holds.
                        reload()
                    }
                }) { Text("Créer le lot") }
            },
            dismissButton = { TextButton(onClick = { showGen = false }) { Text("Fermer") } },
            title = { Text("Générer des tickets") },
            text = {
                Column(
                    Modifier.heightIn(max = 540.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = genBatch, onValueChange = { genBatch = it.take(40) },
                        singleLine = true, label = { Text("Nom du lot") }
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = genCount, onValueChange = { genCount = it.filter(Char::isDigit).take(3) },
                            singleLine = true, modifier = Modifier.weight(1f), label = { Text("Nombre") })
                        OutlinedTextField(
                            value = genPrefix, onValueChange = { genPrefix = it.filter(Char::isLetterOrDigit).take(6) },
                            singleLine = true, modifier = Modifier.weight(1f), label = { Text("Préfixe") })
                        OutlinedTextField(
                            value = genLength, onValueChange = { genLength = it.filter(Char::isDigit).take(2) },
                            singleLine = true, modifier = Modifier.weight(1f), label = { Text("Longueur") })
                    }
                    // Durée fréquente proposée en chips, modifiable ci-dessous.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A chip is selected only when the text equals its value exactly. Typing
                        // "24" selects "1 jour", but "024" selects none.
                        listOf("2" to "2 h", "24" to "1 jour",
                            "168" to "7 jours", "720" to "30 jours")
                            .forEach { (h, label) ->
                                FilterChip(selected = rfHours == h,
                                    onClick = { rfHours = h }, label = { Text(label) })
                            }
                    }
                    OutlinedTextField(
                        value = rfHours, onValueChange = { rfHours = it.filter(Char::isDigit).take(5) },
                        singleLine = true, label = { Text("Durée (heures)") }
                    )
                    OutlinedTextField(
                        value = rfDataGb, onValueChange = { rfDataGb = it.replace(',', '.').filter { c -> c.isDigit() || c == '.' }.take(6) },
                        singleLine = true, label = { Text("Données (Go)") }
                    )
                    OutlinedTextField(
                        value = rfRate, onValueChange = { rfRate = it.trim().take(16) },
                        singleLine = true, label = { Text("Débit") }
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = rfDevices, onValueChange = { rfDevices = it.filter(Char::isDigit).take(2) },
                            singleLine = true, modifier = Modifier.weight(1f), label = { Text("Appareils") })
                        OutlinedTextField(
                            value = rfPrice, onValueChange = { rfPrice = it.filter(Char::isDigit).take(8) },
                            singleLine = true, modifier = Modifier.weight(1f), label = { Text("Prix") })
                    }
                }
            }
        )
    }
}
