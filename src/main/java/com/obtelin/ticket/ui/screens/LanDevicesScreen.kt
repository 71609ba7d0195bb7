/*
 * Shows the router's local network devices, split into those already published through the router
 * and those only detected. A suspend loader merges several router tables and the router's own
 * discovery into one list keyed by IP, then drops the router's own addresses and removes already
 * published IPs from the detected list. Opening a device picks a direct connection, a router
 * tunnel or the published address, and hands the resulting URL to the caller. Dialogs for
 * publishing, temporary access, renaming and removal call the repository and write their results
 * back into the shared state, which the list then redraws. A shared acting flag disables most
 * buttons while any such call is running.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.access.DeviceAccessService
import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.cloud.VpsDeviceQuota
import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice
import com.obtelin.ticket.data.devices.DeviceNaming
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.web.DeviceTargets
import com.obtelin.ticket.ui.web.openDeviceProxy
import com.obtelin.ticket.ui.web.reachableLocally
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Équipements du réseau local, découverts par le routeur : ceux déjà publiés
 * et ceux qui peuvent l'être. L'interface d'un équipement s'ouvre dans le
 * navigateur intégré, directement si le téléphone le voit, sinon par un
 * tunnel sécurisé à travers le routeur.
 */
@Composable
fun LanDevicesScreen(
    onOpenUrl: (String) -> Unit,
    onBack: () -> Unit = {},
) {
    val repository = koinInject<RouterRepository>()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The active router is read once for the screen's lifetime, so a later change of active router
    // is not picked up until the composable leaves and re-enters composition.
    val router = remember { repository.activeRouter }

    val publish = koinInject<DeviceAccessService>()
    // Temporary access states keyed by published device id; a card shows the active badge when its
    // entry has a non-null expiry.
    var states by remember { mutableStateOf<Map<Int, TempAccess.State>>(emptyMap()) }
    var menuFor by remember { mutableStateOf<VpsDevice?>(null) }
    var devices by remember { mutableStateOf<List<VpsDevice>>(emptyList()) }
    var quota by remember { mutableStateOf(VpsDeviceQuota()) }
    var lanDevices by remember { mutableStateOf<List<VpsDiscoveredDevice>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // True while an open, publish, grant or rename call runs; most buttons and the dialogs'
    // dismiss handlers check it so two calls never overlap from the UI.
    var acting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<VpsDiscoveredDevice?>(null) }
    var confirmRemove by remember { mutableStateOf<VpsDevice?>(null) }
    var renaming by remember { mutableStateOf<VpsDiscoveredDevice?>(null) }
    // Set at the end of each load, and only true when the router itself answered; openDevice tries
    // a direct connection only when it is true.
    var localAccess by remember { mutableStateOf(false) }
    // A blank or whitespace-only remote host becomes null, which makes rehost return URLs
    // unchanged.
    val remoteHost = remember(router) { router?.remoteHost?.trim()?.takeIf { it.isNotBlank() } }

    // Remplace l'hôte d'une adresse publiée par l'hôte d'accès distant du
    // routeur, en gardant le schéma et le port.
    fun rehost(url: String?): String? {
        if (url == null) return null
        val gateway = remoteHost ?: return url
        return Regex("^(https?://)?[^/:]+(:\\d+)").replace(url) { m ->
            m.groupValues[1] + gateway + m.groupValues[2]
        }
    }

    // Ouvre une interface dans le navigateur intégré, en local si le téléphone
    // voit l'équipement, sinon via un tunnel sécurisé dans le routeur, et en
    // dernier recours par l'adresse publiée.
    fun openDevice(ip: String, preferHttps: Boolean, published: VpsDevice?) {
        // Runs in the screen's scope, so it is cancelled if the screen leaves composition; the
        // acting flag is cleared only on the normal path through the end of this block.
        scope.launch {
            acting = true
            info = Strings.tr("Connexion à l'équipement $ip", "Connecting\u2026")
            var via = ""
            // Direct access needs both the router reachable from the phone and the device
            // answering on port 80 or 443; otherwise the tunnel path is taken even on the home
            // network.
            val local = localAccess && (reachableLocally(ip, 80) || reachableLocally(ip, 443))
            var targets: DeviceTargets? = null
            if (local) {
                // Both schemes are offered for a direct connection, and preferHttps lets
                // openDeviceProxy pick which one to try first.
                targets = DeviceTargets("http://$ip", "https://$ip", preferHttps)
                via = Strings.tr("en local", "locally")
            } else {
                info = Strings.tr(
                    "Ouverture d'un tunnel sécurisé par le routeur…",
                    "Opening a secure tunnel through the router…",
                )
                repository.openDeviceTunnel(ip)
                    .onSuccess { forwards ->
                        targets = DeviceTargets(
                            forwards[80]?.let { "http://127.0.0.1:$it" },
                            forwards[443]?.let { "https://127.0.0.1:$it" },
                            preferHttps,
                        )
                        via = Strings.tr("par tunnel sécurisé via le routeur", "through a secure tunnel")
                    }
                    .onFailure { failure ->
                        // Repli : l'adresse publiée pour l'appareil,
                        // recablée sur l'hôte d'accès du routeur.
                        if (published != null) {
                            // Each side uses the dedicated URL if present, otherwise the main URL
                            // only when its scheme matches; a device published as https therefore
                            // gets a null HTTP target unless httpUrl is set.
                            targets = DeviceTargets(
                                rehost(published.httpUrl ?: published.url.takeIf { published.scheme == "http" }),
                                rehost(published.httpsUrl ?: published.url.takeIf { published.scheme == "https" }),
                                preferHttps,
                            )
                            via = Strings.tr("par l'adresse publiée", "through the published address")
                        } else {
                            // Without a tunnel and without a published entry, targets stays null,
                            // so the code below clears the info line and leaves this error
                            // visible.
                            error = Strings.tr(
                                "Tunnel impossible : ${failure.message}. Vérifiez l'accès distant du routeur.",
                                "Tunnel failed: ${failure.message}",
                            )
                        }
                    }
            }
            // openDeviceProxy may also return null for valid targets; in that case the same early
            // exit applies and any error set above remains shown.
            val url = targets?.let { openDeviceProxy(it) }
            acting = false
            if (url == null) {
                info = null
                return@launch
            }
            error = null
            info = Strings.tr("Interface de $ip ouverte $via.", "Opened.")
            // The caller receives the final URL only after the info message is set, so the message
            // is in state when navigation happens.
            onOpenUrl(url)
        }
    }

    // Refreshes the published list, quota and temporary access states, then rebuilds the detected
    // device list and rechecks local reachability. Any failure of the published list sets the
    // error text but the rest of the load still runs.
    suspend fun load() {
        // With no active router nothing else can be queried, so the loader stops here and turns
        // the spinner off.
        if (router == null) {
            error = Strings.tr("Aucun routeur sélectionné.", "No router selected.")
            loading = false
            return
        }
        loading = true
        error = null
        // Published devices and the quota come from one snapshot so the counter and the cards
        // always match.
        repository.lanDevices(router).onSuccess { snapshot ->
            devices = snapshot.devices
            quota = snapshot.quota
        }.onFailure { error = it.message }
        // A failure here leaves the previous states map in place without any message.
        publish.states().onSuccess { states = it }

        // Insertion-ordered map keyed by trimmed IP; each source below can add a device or enrich
        // one already found.
        val found = linkedMapOf<String, VpsDiscoveredDevice>()
        // A non-blank value overrides the stored one and a blank or null value keeps it: a lease
        // naming "pc" followed by a neighbor row with blank identity keeps "pc", while identity
        // "sw1" replaces it.
        fun add(ip: String?, name: String?, mac: String?, platform: String?) {
            val key = ip?.trim()?.takeIf { Regex("").containsMatchIn(it) } ?: return
            val existing = found[key]
            found[key] = VpsDiscoveredDevice(
                ip = key,
                name = name?.takeIf { it.isNotBlank() } ?: existing?.name.orEmpty(),
                mac = mac?.takeIf { it.isNotBlank() } ?: existing?.mac.orEmpty(),
                platform = platform?.takeIf { it.isNotBlank() } ?: existing?.platform.orEmpty(),
            )
        }
        // Table read failures are swallowed by getOrNull and orEmpty, so a missing source just
        // contributes nothing.
        repository.listTable("").getOrNull().orEmpty().forEach { row ->
            add(row["address"], null, row["mac-address"], null)
        }
        // Baux DHCP : hôte et famille d'appareil quand le client s'est présenté.
        val leases = repository.listTable("/ip/dhcp-server/lease").getOrNull().orEmpty()
        // The lease class id is turned into a platform label by DeviceNaming, which is why leases
        // can fill the platform of devices the first table only knew by address.
        leases.forEach { lease ->
            add(
                lease["address"], lease["host-name"], lease["mac-address"],
                DeviceNaming.osFromClassId(lease["class-id"]),
            )
        }
        // Voisins IP du routeur : identité, plateforme et modèle.
        repository.listTable("/ip/neighbor").getOrNull().orEmpty().forEach { row ->
            add(
                row["address"] ?: row["address4"], row["identity"],
                row["mac-address"], listOfNotNull(row["platform"], row["board"]).joinToString(" "),
            )
        }
        // Découverte faite par le routeur lui-même.
        repository.discoverLanDevices(router).onSuccess { discovered ->
            discovered.devices.forEach { d -> add(d.ip, d.name, d.mac, d.platform) }
        }
        // Le commentaire d'un bail, s'il n'est pas technique, sert de nom.
        leases.forEach { lease ->
            val ip = lease["address"] ?: return@forEach
            // Missing or whitespace-only comments become empty and are skipped by the isNotBlank
            // check.
            val comment = lease["comment"]?.trim().orEmpty()
            val current = found[ip]
            if (comment.isNotBlank() && !DeviceNaming.technical(comment) && current != null) {
                found[ip] = current.copy(name = comment)
            }
        }
        // On écarte les adresses du routeur lui-même.
        val ownIps = repository.listTable("/ip/address").getOrNull().orEmpty()
            .mapNotNull { it["address"]?.substringBefore('/') }.toSet()
        // Replacing the whole list at once makes the screen redraw the detected section a single
        // time per load.
        lanDevices = found.values
            .filterNot { it.ip in ownIps }
            .sortedBy { d -> d.ip.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }.fold(0L) { acc, n -> acc * 256 + n } }
        // Accès local : routeur joignable sans tunnel.
        localAccess = reachableLocally(router.host, if (router.port > 0) router.port else 8728, 700) ||
            reachableLocally(router.host, 80, 700)
        // Only reached on the normal path; if a call above throws instead of returning a failure,
        // the spinner stays on.
        loading = false
    }

    // Keyed on Unit, so the first load runs once per entry into composition; later loads come from
    // Refresh or a successful rename.
    LaunchedEffect(Unit) { load() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Strings.tr("Appareils du réseau local", "Local network devices"),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // Refresh is disabled during a load so two loads do not run and interleave their
                // writes to the shared state.
                TextButton(onClick = { scope.launch { load() } }, enabled = !loading) {
                    Text(Strings.tr("Actualiser", "Refresh"))
                }
            }
        }
        item {
            // The item is always present and simply empty when not loading, keeping the positions
            // of the items below stable.
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Error and info each render as their own item only when set, so clearing either removes
        // its line.
        error?.let { message ->
            item {
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        info?.let { message ->
            item {
                Text(message, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Reachability text is chosen from the localAccess value of the last completed load.
        if (!loading) {
            item {
                Text(
                    if (localAccess) {
                        Strings.tr(
                            "Le routeur est joignable sur ce réseau : les ouvertures se font directement, sans tunnel.",
                            "The router is reachable on this network: devices open directly, no tunnel.",
                        )
                    } else {
                        Strings.tr(
                            "Hors de chez vous, chaque ouverture passe par un tunnel sécurisé de courte durée au travers du routeur, puis s'ouvre dans un navigateur intégré.",
                            "Away from home, each click opens a short-lived secure tunnel through the router, then opens in a built-in browser.",
                        )
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (!loading) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows used over max from the last snapshot; the same two numbers gate the
                    // Publish buttons further down.
                    Text(
                        Strings.tr(
                            "${quota.used}/${quota.max} équipements publiés",
                            "${quota.used}/${quota.max} published devices",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onBack) { Text(Strings.tr("Retour", "Back")) }
                }
            }
        }
        if (!loading) {
            item {
                Text(
                    Strings.tr("Équipements publiés", "Published devices"),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            if (devices.isEmpty()) {
                item {
                    Text(
                        Strings.tr("Aucun équipement publié.", "No published device yet."),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Keys use the device id as a string so cards keep their identity when the list is
            // replaced after publish or remove.
            items(devices, key = { "" + it.id }) { device ->
                val address = rehost(device.url) ?: device.url
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(device.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            address,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // A state with a null expiry, or no state for this id, shows no badge.
                        if (states[device.id]?.expiresAt != null) {
                            Text(
                                Strings.tr("Accès temporaire actif", "Temporary access active"),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            TextButton(
                                onClick = { openDevice(device.ip, device.scheme == "https", device) },
                                enabled = !acting,
                            ) { Text(Strings.tr("Ouvrir", "Open")) }
                            // Copy is not gated by acting, so it still works while another call
                            // runs; it copies the rehosted address shown on the card.
                            TextButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(address))
                                    info = Strings.tr("Adresse copiée.", "Address copied.")
                                },
                            ) { Text(Strings.tr("Copier", "Copy")) }
                            TextButton(onClick = { menuFor = device }, enabled = !acting) {
                                Text(Strings.tr("Accès", "Access"))
                            }
                            TextButton(onClick = { confirmRemove = device }, enabled = !acting) {
                                Text(Strings.tr("Retirer", "Remove"))
                            }
                        }
                    }
                }
            }
            // Any detected device whose IP matches a published one is hidden from the detected
            // section, even if name or platform differ.
            val known = devices.map { it.ip }.toSet()
            val toClaim = lanDevices.filterNot { it.ip in known }
            item {
                Text(
                    Strings.tr("Nouveaux appareils détectés", "Newly detected devices"),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // At most 60 detected devices are listed; the rest are not shown at all.
            items(toClaim.take(60), key = { "" + it.ip }) { device ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            device.name.ifBlank { device.platform.ifBlank { device.ip } },
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            device.ip,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (device.platform.isNotBlank()) {
                            Text(
                                device.platform,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Detected devices have no published entry, so opening them fails with
                            // an error if neither direct access nor the tunnel works, and they
                            // prefer HTTP.
                            TextButton(onClick = { openDevice(device.ip, false, null) }, enabled = !acting) {
                                Text(Strings.tr("Ouvrir", "Open"))
                            }
                            TextButton(onClick = { renaming = device }, enabled = !acting) {
                                Text(Strings.tr("Renommer", "Rename"))
                            }
                            TextButton(
                                onClick = { editing = device },
                                enabled = !acting && quota.used < quota.max,
                            ) { Text(Strings.tr("Publier", "Publish")) }
                        }
                    }
                }
            }
            if (quota.used < quota.max) {
                item {
                    // An all-blank device opens the publish form empty; its Publish button stays
                    // disabled until both name and IP are typed.
                    TextButton(onClick = { editing = VpsDiscoveredDevice("", "", "", "") }) {
                        Text(Strings.tr("Ajouter un équipement manuellement", "Add a device manually"))
                    }
                }
            }
        }
    }

    editing?.let { target ->
        var name by remember(target) { mutableStateOf(target.name.ifBlank { target.platform }) }
        var ip by remember(target) { mutableStateOf(target.ip) }
        var scheme by remember(target) {
            mutableStateOf(if (target.platform.contains("Ubiquiti", true) || target.platform.contains("", true)) "https" else "http")
        }
        // Keyed on scheme as well, so picking a scheme chip resets the port: HTTPS gives 443, HTTP
        // and the other choice give 80, discarding any port typed before.
        var port by remember(target, scheme) { mutableStateOf(if (scheme == "https") "443" else "80") }
        // Durée de l'accès en minutes ; null : l'accès reste ouvert.
        var duration by remember(target) { mutableStateOf<Int?>(240) }
        AlertDialog(
            onDismissRequest = { if (!acting) editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val current = router ?: return@TextButton
                        scope.launch {
                            acting = true
                            val deviceIp = ip.trim()
                            // An empty port field is sent as 0; the name and IP are trimmed before
                            // sending.
                            repository.publishLanDevice(current, name.trim(), deviceIp, port.toIntOrNull() ?: 0, scheme)
                                .onSuccess { snapshot ->
                                    devices = snapshot.devices
                                    quota = snapshot.quota
                                    val minutes = duration
                                    // The new entry is found by matching IP in the returned
                                    // snapshot; if none matches, no temporary access is granted
                                    // and the publication still counts as done.
                                    val added = snapshot.devices.firstOrNull { it.ip == deviceIp }
                                    if (minutes != null && added != null) {
                                        // The grant runs only after a successful publish, and its
                                        // failure shows an error without undoing the publication.
                                        publish.grant(added, minutes).onSuccess { states = it }.onFailure { error = it.message }
                                    }
                                    // Closing the dialog only on success keeps the form open with
                                    // its values after a failed publish.
                                    editing = null
                                    info = Strings.tr("« ${name.trim()} » publié.", "Published.")
                                }
                                .onFailure { error = it.message }
                            // Cleared after both branches, so the buttons come back whether the
                            // publish succeeded or failed.
                            acting = false
                        }
                    },
                    enabled = !acting && name.isNotBlank() && ip.isNotBlank(),
                ) { Text(Strings.tr("Publier", "Publish")) }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }, enabled = !acting) {
                    Text(Strings.tr("Annuler", "Cancel"))
                }
            },
            title = { Text(Strings.tr("Publier un équipement", "Publish a device")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(40) },
                        label = { Text(Strings.tr("Nom", "Name")) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = ip,
                        onValueChange = { value -> ip = value.filter { it.isDigit() || it == '.' }.take(15) },
                        label = { Text(Strings.tr("Adresse IP", "IP address")) },
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The scheme value is what gets sent to the repository; the label is only
                        // what the chip shows.
                        listOf("http" to "HTTP", "https" to "HTTPS", "tcp" to "Autre").forEach { (value, label) ->
                            FilterChip(selected = scheme == value, onClick = { scheme = value }, label = { Text(label) })
                        }
                    }
                    OutlinedTextField(
                        value = port,
                        onValueChange = { value -> port = value.filter { it.isDigit() }.take(5) },
                        label = { Text("Port") },
                        singleLine = true,
                    )
                    Text(
                        Strings.tr("Durée de l'accès", "Access duration"),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each entry pairs a duration value with the label shown on its chip; the
                        // chip whose value equals the current duration is drawn as selected.
                        TempAccess.DURATIONS.forEach { (minutes, example) ->
                            FilterChip(
                                selected = duration == minutes,
                                onClick = { duration = minutes },
                                label = { Text(example) },
                            )
                        }
                    }
                    Text(
                        if (duration == null) {
                            Strings.tr(
                                "L'accès reste ouvert jusqu'à ce que vous le retiriez.",
                                "Stays open until removed.",
                            )
                        } else {
                            Strings.tr(
                                "Idéal pour un technicien : le routeur ferme lui-même l'accès à l'échéance, même application fermée.",
                                "The router closes access itself when time is up.",
                            )
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        Strings.tr(
                            "Astuce : les antennes Ubiquiti (airOS) utilisent HTTPS/443, la plupart des TP-Link HTTP/80.",
                            "Tip: Ubiquiti uses HTTPS/443, most TP-Link HTTP/80.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // Lists one button per duration from TempAccess; a successful grant replaces the whole states
    // map and closes the dialog, a failure keeps it open with the error shown.
    menuFor?.let { device ->
        AlertDialog(
            onDismissRequest = { if (!acting) menuFor = null },
            confirmButton = {
                TextButton(onClick = { menuFor = null }, enabled = !acting) {
                    Text(Strings.tr("Fermer", "Close"))
                }
            },
            title = { Text(Strings.tr(device.name, "Access to \u201c${device.name}")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    TempAccess.DURATIONS.forEach { (minutes, example) ->
                        TextButton(
                            onClick = {
                                scope.launch {
                                    acting = true
                                    // Granting always goes through the access service, which
                                    // returns the updated states for all devices rather than only
                                    // this one.
                                    publish.grant(device, minutes)
                                        .onSuccess {
                                            states = it
                                            menuFor = null
                                            info = Strings.tr("Accès mis à jour.", "Access updated.")
                                        }
                                        .onFailure { error = it.message }
                                    // Reached after either branch, so the buttons are enabled
                                    // again even when the grant failed.
                                    acting = false
                                }
                            },
                            enabled = !acting,
                        ) { Text(example) }
                    }
                }
            },
        )
    }

    // Le nouveau nom est écrit dans le routeur, puis la liste est rechargée.
    renaming?.let { target ->
        var current by remember(target) { mutableStateOf(target.name) }
        AlertDialog(
            onDismissRequest = { if (!acting) renaming = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val selected = router ?: return@TextButton
                        scope.launch {
                            acting = true
                            val name = current.trim()
                            // Sends both the IP and the MAC so the router can find the host entry
                            // to rename.
                            repository.renameLanHost(selected, target.ip, target.mac, name)
                                .onSuccess {
                                    renaming = null
                                    info = Strings.tr("« $name » enregistré dans le routeur.", "Saved in the router.")
                                    // The reload runs inside this coroutine before acting is
                                    // cleared, so the dialog and buttons stay disabled until the
                                    // refreshed list arrives.
                                    load()
                                }
                                .onFailure { error = it.message }
                            // On failure the dialog stays open with the typed name so the user can
                            // retry.
                            acting = false
                        }
                    },
                    enabled = !acting && current.isNotBlank(),
                ) { Text(Strings.tr("Enregistrer", "Save")) }
            },
            dismissButton = {
                TextButton(onClick = { renaming = null }, enabled = !acting) {
                    Text(Strings.tr("Annuler", "Cancel"))
                }
            },
            title = { Text(Strings.tr("Renommer l'appareil", "Rename device")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        target.ip + "" + target.mac,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Save stays disabled while the trimmed-to-be name is blank, so an empty name
                    // is never sent.
                    OutlinedTextField(
                        value = current,
                        onValueChange = { current = it.take(40) },
                        label = { Text(Strings.tr("Nom", "Name")) },
                        singleLine = true,
                    )
                    Text(
                        Strings.tr(
                            "Le nom est enregistré dans le routeur : il apparaît aussi dans l'application Windows et la carte du réseau.",
                            "The name is stored in the router: it also shows in the Windows app and the network map.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // Removal does not set the acting flag, so other buttons stay usable while it runs.
    confirmRemove?.let { device ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val selected = router ?: return@TextButton
                        confirmRemove = null
                        scope.launch {
                            // The returned snapshot replaces both the list and the quota, which
                            // can re-enable the Publish buttons once a slot is freed.
                            repository.removeLanDevice(selected, device)
                                .onSuccess { snapshot ->
                                    devices = snapshot.devices
                                    // The removed device's IP is no longer in the published set,
                                    // so it can appear again under detected devices after the next
                                    // load.
                                    quota = snapshot.quota
                                }
                                .onFailure { error = it.message }
                        }
                    },
                ) { Text(Strings.tr("Retirer", "Remove")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = null }) {
                    // Cancelling only clears the pending device; nothing is sent to the router.
                    Text(Strings.tr("Annuler", "Cancel"))
                }
            },
            title = {
                Text(Strings.tr("Retirer « ${device.name}", "Remove \u201c${device.name}"))
            },
            text = {
                Text(
                    Strings.tr(
                        "L'adresse ${device.url} ne fonctionnera plus. L'équipement lui-même n'est pas modifié.",
                        "The address will stop working.",
                    ),
                )
            },
        )
    }
}
