/*
 * Renders a two-step hotspot wizard: a read-only list of the router's hotspot servers, then a form
 * whose values are sent to `RouterRepository.deployHotspot`. All form fields are local Compose
 * state held across recompositions with `remember`. `reload()` fills the server and interface
 * lists and pre-selects interface names. The deploy action runs only through the confirmation
 * button; it saves the DNS text to `AppPreferences`, calls the repository and then runs `reload()`
 * again. The `loading` and `error` flags are shared by both paths and drive the header spinner and
 * the message line.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.deployHotspot
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.ui.components.CompactButtonRow
import com.obtelin.ticket.ui.components.ConfirmDangerButton
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpTextField
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/** Hotspot wizard. Step 1: hotspot server inventory. Step 2: hotspot setup (NTP, internet
 *  interface, hotspot interface, gateway + pool, DNS, router name, login methods, walled
 *  garden, user profiles), confirmed by typing 'DEPLOY HOTSPOT'. */
@Composable
fun WifiZoneScreen() {
    // The repository makes every router call this screen uses. `appPreferences` only keeps the
    // hotspot DNS text between visits.
    val repository: RouterRepository = koinInject()
    val appPreferences: AppPreferences = koinInject()
    val coroutineScope = rememberCoroutineScope()

    // `interfaces` feeds the WAN chips and the automatic interface choice, and `servers` feeds the
    // step 1 list. Both stay empty until `reload()` succeeds.
    var interfaces by remember { mutableStateOf<List<NetInterface>>(emptyList()) }
    var servers by remember { mutableStateOf<List<HotspotServer>>(emptyList()) }
    // `loading` shows the header spinner. `error` holds one message and is cleared at the start of
    // every reload or deploy.
    var loading by remember { mutableStateOf(false) }
    var success by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Form state — step 2 of the wizard.
    var timezone by remember { mutableStateOf("Africa/Lubumbashi") }
    var ntpServer by remember { mutableStateOf("time.google.com,pool.ntp.org") }
    var upstreamDns by remember { mutableStateOf("8.8.8.8,1.1.1.1") }
    var wanIface by remember { mutableStateOf("") }
    var cgnat by remember { mutableStateOf(false) }
    var hotspotIface by remember { mutableStateOf("") }
    var createBridge by remember { mutableStateOf(false) }
    var gateway by remember { mutableStateOf("10.5.50.1") }
    var firstIp by remember { mutableStateOf("10.5.50.10") }
    var lastIp by remember { mutableStateOf("10.5.50.254") }
    // The field starts from the stored preference. The deploy action writes its trimmed value
    // back, so the last deployed DNS list reappears on the next visit.
    var dnsServers by remember { mutableStateOf(appPreferences.hotspotDns) }
    var routerName by remember { mutableStateOf("HotspotNet") }
    var loginMethods by remember { mutableStateOf("http-chap,http-pap") }
    var walledGarden by remember { mutableStateOf(false) }
    // `userProfiles` holds the names of the selected profiles in the order they were picked, and
    // it is sent as-is to `deployHotspot`.
    var userProfiles by remember { mutableStateOf<List<String>>(emptyList()) }

    // Loads servers and interfaces; pre-selects the WAN and hotspot interfaces while they are blank.
    fun reload() {
        // Both repository calls run one after the other in a single coroutine. If both fail, the
        // message from `listHotspotServers` is kept, because the interface failure only writes
        // when `error` is still null.
        loading = true
        error = null
        coroutineScope.launch {
            repository.listHotspotServers().onSuccess { servers = it }
                .onFailure { error = it.message }
            repository.listInterfaces()
                .onSuccess { ifaces ->
                    interfaces = ifaces
                    // The automatic choice fills a blank field only, so a name the user typed or
                    // picked survives later reloads, including the one after a deploy. For
                    // example, with interfaces `[wlan1, ether2, bridge1]` the WAN field becomes
                    // `ether2`. It becomes the first name when nothing contains "ether", and ""
                    // when the list is empty.
                    if (wanIface.isBlank()) {
                        wanIface = ifaces.firstOrNull { it.name.contains("ether", ignoreCase = true) }?.name
                            ?: ifaces.firstOrNull()?.name.orEmpty()
                    }
                    // The hotspot field prefers a name containing "bridge", then "wlan", then the
                    // first interface. With the list `[wlan1, ether2, bridge1]` this gives
                    // `bridge1`, and with `[ether1, wlan0]` it gives `wlan0`.
                    if (hotspotIface.isBlank()) {
                        hotspotIface = ifaces.firstOrNull { it.name.contains("bridge", ignoreCase = true) }?.name
                            ?: ifaces.firstOrNull { it.name.contains("wlan", ignoreCase = true) }?.name
                            ?: ifaces.firstOrNull()?.name.orEmpty()
                    }
                }
                .onFailure { if (error == null) error = it.message }
            // `loading` is reset only after both calls finish, whatever their results, so the
            // spinner covers the whole refresh.
            loading = false
        }
    }
    // A `Unit` key never changes, so the initial load runs once when the screen enters composition
    // and does not run on recomposition.
    LaunchedEffect(Unit) { reload() }

    // The whole form scrolls, and `imePadding` keeps lower fields such as the pool or login
    // methods reachable while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)
    ) {
        // The spinner is tied only to `loading`, so it appears during both a reload and a deploy.
        JpScreenHeader(
            title = Strings.wifiZone,
            trailing = {
                if (loading) CircularProgressIndicator(
                    modifier = Modifier.size(24.dp), color = ObteLinColors.magenta, strokeWidth = 2.dp,
                )
            },
        )

        // Errors use the theme's error color. Success text is drawn with the app's success color
        // when `success` is non-null.
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        success?.let { Text(text = it, color = ObteLinColors.success) }

        // ── Step 1 — hotspot server inventory ───────────────────────────────────
        JpCard {
            JpSectionHeader(Strings.hotspotServers)
            // "No data" also shows while the first load is still running, or after
            // `listHotspotServers` failed, since `servers` stays empty in both cases.
            if (servers.isEmpty()) {
                Text(text = Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // Each server is shown as "name → interface", with "(off)" added when the server is
            // disabled.
            servers.forEach { server ->
                Text(
                    text = "• ${server.name}  →  ${server.iface}" + if (server.disabled) "  (off)" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // ── Fieldset 2 — NTP + timezone ─────────────────────────────────────────
        JpCard {
            JpSectionHeader("NTP")
            // The NTP field takes a comma-separated list. Autocorrect and capitalization are off
            // so host names are not altered while typing.
            JpTextField(
                value = ntpServer, label = "NTP server(s)", onValueChange = { ntpServer = it },
                placeholder = "time.google.com,pool.ntp.org",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text, imeAction = ImeAction.Next,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
            // The timezone field ends the NTP card with a Done action.
            JpTextField(
                value = timezone, label = "Timezone", onValueChange = { timezone = it },
                placeholder = "Africa/Lubumbashi",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text, imeAction = ImeAction.Done,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
        }

        // ── Fieldset 3 — internet interface + optional CGNAT/NAT ───────────────
        JpCard {
            JpSectionHeader(Strings.internetInterface)
            JpTextField(
                value = wanIface, label = "WAN interface", onValueChange = { wanIface = it },
                placeholder = "sfp-sfpplus1",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text, imeAction = ImeAction.Next,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
            // `upstreamDns` is shown here as plain text, and no field on this screen edits it.
            Text(text = upstreamDns, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Chips appear only after interfaces load. A chip counts as selected by exact name
            // equality, so typing a name that matches an interface also highlights its chip.
            if (interfaces.isNotEmpty()) {
                CompactButtonRow {
                    interfaces.forEach { iface ->
                        val selected = iface.name == wanIface
                        // Tapping a chip replaces whatever was typed in the WAN field with that
                        // interface name.
                        FilterChip(
                            selected = selected, onClick = { wanIface = iface.name }, label = { Text(iface.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = ObteLinColors.magenta, selectedLabelColor = ObteLinColors.deepBlue,
                            ),
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The switch only flips `cgnat`. The label text mirrors the current state.
                Switch(checked = cgnat, onCheckedChange = { cgnat = it })
                Text(
                    text = if (cgnat) "CGNAT / masquerade  ON" else "CGNAT / masquerade  OFF",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = ObteLinSpacing.sm),
                )
            }
        }

        // ── Fieldset 4 — hotspot interface, gateway / pool, DNS / name / portal / profiles ─
        JpCard(containerColor = ObteLinColors.surfaceElevated) {
            JpSectionHeader(Strings.hotspotInterface)
            JpTextField(
                value = hotspotIface, label = "Hotspot interface", onValueChange = { hotspotIface = it },
                placeholder = "bridge-hotspot",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text, imeAction = ImeAction.Next,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // `createBridge` is passed to `deployHotspot` together with whatever
                // `hotspotIface` holds.
                Switch(checked = createBridge, onCheckedChange = { createBridge = it })
                Text(
                    text = if (createBridge) "Create a new bridge (leave blank)" else "Create a new bridge",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = ObteLinSpacing.sm),
                )
            }

            // The gateway and both pool bounds use an ASCII keyboard. Their text is trimmed only
            // at deploy time, not while typing.
            JpSectionHeader("Gateway / pool")
            JpTextField(
                value = gateway, label = "Gateway", onValueChange = { gateway = it },
                placeholder = "10.5.50.1",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
            JpTextField(
                value = firstIp, label = "Pool start", onValueChange = { firstIp = it },
                placeholder = "10.5.50.10",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
            JpTextField(
                value = lastIp, label = "Pool end", onValueChange = { lastIp = it },
                placeholder = "10.5.50.254",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )

            JpSectionHeader(Strings.hotspotIdentity)
            // DNS servers are entered as one comma-separated string. It is split into a list only
            // when deploying, and stored unsplit in preferences.
            JpTextField(
                value = dnsServers, label = Strings.dnsServers, onValueChange = { dnsServers = it },
                placeholder = "8.8.8.8,1.1.1.1",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
            // Only the router name capitalizes words. The other fields keep the exact case the
            // router expects.
            JpTextField(
                value = routerName, label = Strings.routerName, onValueChange = { routerName = it },
                placeholder = "HotspotNet",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text, imeAction = ImeAction.Done,
                    capitalization = KeyboardCapitalization.Words, autoCorrect = false,
                ),
            )
            // Login methods follow the same comma-separated format as DNS and are split the same
            // way at deploy time.
            JpTextField(
                value = loginMethods, label = Strings.loginMethods, onValueChange = { loginMethods = it },
                placeholder = "http-chap,http-pap",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done,
                    capitalization = KeyboardCapitalization.None, autoCorrect = false,
                ),
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // `walledGarden` is sent unchanged as a boolean flag in the deploy call.
                Switch(checked = walledGarden, onCheckedChange = { walledGarden = it })
                Text(
                    text = if (walledGarden) "Walled-garden portal  ON" else "Walled-garden portal  OFF",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = ObteLinSpacing.sm),
                )
            }
            JpSectionHeader(Strings.attachProfiles)
            Text(
                text = Strings.hotspotProfilesHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
            )
            // The profile chips follow whatever the repository's `userProfiles` flow currently
            // holds. Collection pauses when the lifecycle drops below started.
            val profiles by repository.userProfiles.collectAsStateWithLifecycle()
            if (profiles.isEmpty()) {
                Text(text = Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            } else {
                CompactButtonRow {
                    profiles.forEach { profile ->
                        FilterChip(
                            selected = userProfiles.contains(profile.name),
                            onClick = {
                                userProfiles = if (userProfiles.contains(profile.name)) {
                                    userProfiles - profile.name
                                } else {
                                    userProfiles + profile.name
                                }
                            },
                            label = { Text(profile.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = ObteLinColors.magenta,
                                selectedLabelColor = ObteLinColors.deepBlue,
                            ),
                        )
                    }
                }
            }

            val deployHotspot: () -> Unit = {
                loading = true
                error = null
                success = null
                appPreferences.hotspotDns = dnsServers.trim()
                coroutineScope.launch {
                    // The interface names are passed untrimmed, while the address fields and
                    // router name are trimmed first.
                    repository.deployHotspot(
                        wanInterface = wanIface,
                        hotspotInterface = hotspotIface, createBridge = createBridge,
                        gateway = gateway.trim(), firstUsableIp = firstIp.trim(), lastUsableIp = lastIp.trim(),
                        dnsServers = dnsServers.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                        routerName = routerName.trim(),
                        loginMethods = loginMethods.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                        walledGarden = walledGarden, userProfiles = userProfiles,
                    )
                        .onSuccess { result ->
                            if (result.errors.isEmpty()) success = Strings.tr("Hotspot déployé", "Hotspot deployed")
                            else error = result.errors.joinToString("\n")
                        }
                        .onFailure { error = it.message ?: "deploy failed" }
                    // After `loading` is cleared, `reload()` immediately sets it again and
                    // refreshes the server list so a newly created server appears. The chosen
                    // interfaces stay as they are, since they are no longer blank.
                    loading = false
                    val deployError = error
                    reload()
                    if (deployError != null) error = deployError
                }
            }

            // A small spacer separates the profile chips from the deploy button.
            Spacer(Modifier.height(ObteLinSpacing.xs))
            // `deployHotspot` is wired only here as `onConfirm`, and the exact phrase "DEPLOY
            // HOTSPOT" is given as the expected input for the confirmation dialog.
            ConfirmDangerButton(
                text = Strings.configureHotspot,
                expectedInput = "DEPLOY HOTSPOT",
                dialogTitle = Strings.deployConfirmTitle,
                dialogBody = Strings.deployConfirmBody,
                confirmActionLabel = Strings.configureHotspot,
                modifier = Modifier.fillMaxWidth(),
                onConfirm = deployHotspot,
            )
        }

        // Refresh reruns `reload()` without resetting any form field, and it only fills the
        // interface fields when they are blank.
        OutlinedButton(
            onClick = { reload() }, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
        ) { Text(Strings.refresh) }
    }
}
