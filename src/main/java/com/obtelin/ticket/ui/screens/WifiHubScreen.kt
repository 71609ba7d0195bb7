/*
 * Shows a single screen for managing the Wi-Fi of the detected router: its zones, the devices
 * connected to it, and the clients it has blocked. Every read and change goes through an injected
 * WifiService, which is always handed the Stack that the first successful lookup found. The local
 * reload function fills the screen's state; a background loop calls it in a lighter mode every 5
 * seconds. Each user action calls the service, then runs a full reload and posts a coloured status
 * message. The Zones/Connected toggle decides which section the lazy list renders.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Barres de signal (4). */
@Composable
internal fun SignalBars(signal: Int?) {
    // WifiService.bars turns the raw signal into a count of lit bars. A null signal is passed
    // straight through.
    val bars = WifiService.bars(signal)
    // Two bars show amber and three or four show the success colour. Any other count, including 0
    // or 1, falls through to the error colour.
    val c = when (bars) {
        2 -> ObteLinColors.amber
        3, 4 -> ObteLinColors.success
        else -> ObteLinColors.error
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        // Bar i is drawn 4 + 3·i dp tall, giving 7, 10, 13 and 16 dp, so the bars rise left to
        // right. A bar takes the signal colour only when i ≤ bars. For example, bars = 2 lights
        // the first two bars in amber and dims the other two.
        for (i in 1..4) {
            Box(
                Modifier
                    .width(4.dp)
                    .height((4 + i * 3).dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(if (i <= bars) c else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
            )
        }
    }
}

/**
 * Hub Wi-Fi unifié : zones (SSID), appareils connectés au réseau et clients bloqués,
 * sur le routeur détecté. Deux vues : « Zones » et « Connectés » (bascule locale).
 *
 * L'état est rafraîchi en tâche de fond toutes les 5 s.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WifiHubScreen() {
    val service = koinInject<WifiService>()
    val scope = rememberCoroutineScope()

    // These hold the Stack from the first successful lookup and the last lists fetched for it.
    // They use remember, not rememberSaveable, so a configuration change clears them and the data
    // is fetched again.
    var stack by remember { mutableStateOf<WifiService.Stack?>(null) }
    var radios by remember { mutableStateOf<List<WifiService.Radio>>(emptyList()) }
    var clients by remember { mutableStateOf<List<WifiService.Client>>(emptyList()) }
    var blocked by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var view by rememberSaveable { mutableStateOf(0) } // 0 = Zones, 1 = Connectés
    // The first element picks the banner colour (true gives success, false gives error). No code
    // here ever sets it back to null, so a message stays on screen until the next action replaces
    // it.
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // A non-null value opens the edit dialog for that zone; dismissing, cancelling or saving sets
    // it back to null.
    var editingRadio by remember { mutableStateOf<WifiService.Radio?>(null) }

    // The Stack is looked up only while it is still null; after that the cached one is reused. If
    // no router is found, the three lists keep their previous values and only loading is cleared.
    // With showLoading = false, only the clients are fetched again, so zones and blocked clients
    // change only on a full reload.
    suspend fun reload(showLoading: Boolean = true) {
        if (showLoading) loading = true
        val s = stack ?: service.stack()
        stack = s
        if (s == null) { loading = false; return }
        if (showLoading) radios = service.radios(s)
        clients = service.clients(s)
        if (showLoading) blocked = service.blocked(s)
        loading = false
    }

    // Rafraîchissement discret toutes les 5 s : les erreurs sont ignorées.
    LaunchedEffect(Unit) {
        // The first load runs outside runCatching, and the effect is keyed on Unit, so it runs
        // once each time the screen enters composition.
        reload()
        while (isActive) {
            // delay sits outside runCatching, so cancelling the effect during the wait stops the
            // loop. A failure inside a refresh is caught and the loop simply waits for the next
            // tick.
            delay(5_000)
            runCatching { reload(false) }
        }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { scope.launch { reload(true) } }) {
                    Text(Strings.tr("Actualiser", "Refresh"))
                }
            }
        }

        // The spinner's item is always emitted; when loading is false it just has no content.
        item { if (loading) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
        message?.let { (ok, text) -> item {
            Surface(color = if (ok) ObteLinColors.success else ObteLinColors.error,
                shape = CutCornerShape(10.dp), modifier = Modifier.fillMaxWidth()) {
                Text(text, color = Color.White, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(10.dp))
            }
        } }

        // The snapshot lets s be smart-cast to non-null inside the click handlers below, which a
        // delegated var does not allow.
        val s = stack
        // The message appears only after a load has finished without finding a router, so it never
        // flashes during the first fetch.
        if (!loading && s == null) {
            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(ObteLinSpacing.cardPadding)) {
                        Text(Strings.tr("Aucun routeur Gl.iNet détecté", "No Gl.iNet router detected"),
                            style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }

        if (!loading && s != null) {
            // Résumé zones / appareils
            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(ObteLinSpacing.cardPadding),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The zone count comes from the last full reload, while the online count
                        // follows each 5-second client refresh.
                        Text(Strings.tr("Zones : ", "Zones: ") + radios.size,
                            style = MaterialTheme.typography.bodySmall)
                        Text(Strings.tr("En ligne : ", "Online: ") + clients.count { it.online },
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Bascule Zones / Connectés
            item {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // The count in the label is clients.size, which includes offline devices, so
                    // it can be higher than the Online figure in the summary.
                    listOf(Strings.tr("Zones", "Zones"),
                        Strings.tr("Connectés", "Connected") + " (" + clients.size + ")").forEachIndexed { i, l ->
                        SegmentedButton(view == i, { view = i }, SegmentedButtonDefaults.itemShape(i, 2)) { Text(l) }
                    }
                }
            }

            if (view == 0) {
                // Zones (SSID multiples) + clients bloqués dessous
                items(radios, key = { "r" + it.id }) { r ->
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(ObteLinSpacing.cardPadding),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text("${r.name}${if (r.hidden) "  ·  caché" else ""}", style = MaterialTheme.typography.labelLarge)
                                Text(r.ssid.ifEmpty { "—" }, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // The switch shows r.enabled from the fetched list rather than local
                            // state, so its position changes only after the reload brings back the
                            // router's value.
                            Switch(r.enabled, onCheckedChange = { on ->
                                scope.launch { val ok = service.setRadioEnabled(s, r.id, on)
                                    // reload(true) sits after the semicolon, outside the if, so it
                                    // runs whether or not the call succeeded. The message is set
                                    // once that reload returns.
                                    if (ok) loading = true; reload(true)
                                    message = ok to (if (ok) Strings.tr("Zone ", "Zone ") + r.name + (if (on) " activée" else " désactivée") else Strings.tr("Échec.", "Failed."))
                                } })
                            IconButton(onClick = { editingRadio = r }) { Text("⚙") }
                        }
                    }
                }
                if (blocked.isNotEmpty()) {
                    item { Text(Strings.tr("Clients bloqués", "Blocked clients"),
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(top = ObteLinSpacing.sm)) }
                    // Each blocked entry is a pair: first is the MAC, used both as the key and for
                    // the unblock call, and second is the label shown under it.
                    items(blocked, key = { "b" + it.first }) { b ->
                        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                            Row(Modifier.fillMaxWidth().padding(ObteLinSpacing.cardPadding),
                                verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(b.first, style = MaterialTheme.typography.labelLarge)
                                    Text(b.second, style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                TextButton(onClick = { scope.launch {
                                    val ok = service.unblockMac(s, b.first)
                                    // As with the zone switch, the reload runs on both outcomes.
                                    // Unlike block, no message is posted here.
                                    if (ok) loading = true; reload(true)
                                } }) { Text(Strings.tr("Réautoriser", "Unblock")) }
                            }
                        }
                    }
                }
            } else {
                // Connectés
                if (clients.isEmpty()) {
                    item { Text(Strings.tr("Aucun appareil connecté.", "No device connected."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // Sorting descending on a Boolean puts online devices (true) before offline ones.
                // The sort is stable, so each group keeps the order the service returned.
                items(clients.sortedByDescending { it.online }, key = { "c" + it.mac }) { c ->
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(ObteLinSpacing.cardPadding),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // SignalBars receives the client's signal as-is, which may be null.
                            SignalBars(c.signal)
                            Column(Modifier.weight(1f)) {
                                Text("${c.displayName}  ·  ${c.ipv4 ?: "—"}",
                                    style = MaterialTheme.typography.labelLarge)
                                // Offline devices also show how long ago they were last seen,
                                // taken from lastSeenMin.
                                Text(Strings.tr(
                                    if (c.online) "En ligne" else "Déconnecté  ·  vu " + signalAge(c.lastSeenMin),
                                    if (c.online) "Online" else "Disconnected  ·  seen " + signalAge(c.lastSeenMin),
                                ),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(c.mac, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            TextButton(onClick = { scope.launch {
                                // The MAC, IPv4 address (which may be null) and display name are
                                // all sent with the block request.
                                val ok = service.blockMac(s, c.mac, c.ipv4, c.displayName)
                                if (ok) loading = true; reload(true)
                                message = ok to (if (ok) Strings.tr("Client bloqué.", "Client blocked.") else Strings.tr("Échec du blocage.", "Block failed."))
                            } }) { Text(Strings.tr("Bloquer", "Block")) }
                        }
                    }
                }
            }
        }
    }

    // Dialogue d'édition d'une zone (SSID, mdp, visibilité).
    editingRadio?.let { r ->
        val s = stack
        if (s != null) {
            // Keying these on r resets the fields whenever a different zone is opened. The
            // password always starts empty, because the current one is never loaded into the form.
            var ssid by remember(r) { mutableStateOf(r.ssid) }
            var pwd by remember(r) { mutableStateOf("") }
            var changePwd by remember(r) { mutableStateOf(false) }
            var hidden by remember(r) { mutableStateOf(r.hidden) }
            AlertDialog(
                onDismissRequest = { editingRadio = null },
                title = { Text(r.name) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The SSID is cut to 32 characters as the user types. For example, pasting
                        // 40 characters keeps only the first 32.
                        OutlinedTextField(ssid, { ssid = it.take(32) }, label = { Text("SSID") },
                            singleLine = true)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(Strings.tr("Changer le mot de passe", "Change password"),
                                modifier = Modifier.weight(1f))
                            Switch(changePwd, { changePwd = it })
                        }
                        if (changePwd) {
                            // The password is capped at 63 characters. It is flagged as an error
                            // only when it is non-empty and shorter than 8, so an empty field
                            // shows no error even though Save stays disabled.
                            OutlinedTextField(pwd, { pwd = it.take(63) }, label = { Text(Strings.tr("Nouveau mot de passe", "New password")) },
                                singleLine = true, isError = pwd.isNotEmpty() && pwd.length < 8)
                            Text(Strings.tr(
                                "Pour une zone Wi-Fi avec page de connexion, laissez le réseau ouvert : les codes protègent l'accès.",
                                "For a hotspot zone keep the network open."),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(Strings.tr("Masquer le réseau", "Hide network"),
                                modifier = Modifier.weight(1f))
                            Switch(hidden, { hidden = it })
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = ssid.isNotBlank() && (!changePwd || pwd.length >= 8),
                        onClick = {
                            scope.launch {
                                // When the password switch is off, null is sent in place of the
                                // typed text, so anything typed while the switch was briefly on is
                                // dropped.
                                val ok = service.updateRadio(s, r.id, ssid,
                                    if (changePwd) pwd else null, hidden)
                                // Unlike the other actions, the reload here runs only on success.
                                if (ok) { loading = true; reload(true) }
                                message = ok to (if (ok) "Zone mise à jour." else "Mise à jour refusée par le routeur.")
                                // The dialog closes once the call and any reload have finished,
                                // whether the router accepted the change or not.
                                editingRadio = null
                            }
                        },
                    ) { Text(Strings.tr("Enregistrer", "Save")) }
                },
                dismissButton = { TextButton({ editingRadio = null }) {
                    Text(Strings.tr("Annuler", "Cancel")) } },
            )
        }
    }
}
