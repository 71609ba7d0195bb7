/*
 * Lets the user enter and save a router's connection details, with the address filled in
 * automatically on first composition. A one-time effect first consumes any router announced
 * through PendingRouterSetup. If there is none, it uses the current network's gateway as the
 * address and runs a LAN discovery. The Detect button repeats the discovery: it fills the form
 * directly when exactly one router is found and shows a picker when several are, and both paths go
 * through applyDiscovered. Saving checks the session's router quota, stores the router through the
 * repository, then shows an offer whose two buttons call onConnected with true or false.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.data.routeros.LanWatch
import com.obtelin.ticket.data.routeros.PendingRouterSetup
import com.obtelin.ticket.data.routeros.RouterScanner
import com.obtelin.ticket.data.routeros.probe
import com.obtelin.ticket.ui.components.JpBanner
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpField
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.PasswordRevealIcon
import com.obtelin.ticket.ui.components.jpTextFieldColors
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Connexion d'un routeur. L'adresse est pré-remplie automatiquement :
 *  1. routeur en attente (PendingRouterSetup) annoncé avant l'ouverture de l'écran ;
 *  2. sinon passerelle du réseau courant, puis recherche des routeurs du LAN.
 * Une fois le routeur enregistré, l'écran propose l'accès distant.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RouterSetupScreen(onConnected: (Boolean) -> Unit, onUpgrade: () -> Unit = {}) {
    // Dependencies are resolved through Koin. The coroutine scope is tied to this composable, so
    // the discovery, probe and save coroutines launched below are cancelled when the screen leaves
    // composition.
    val repo: RouterRepository = koinInject()
    val scanner: RouterScanner = koinInject()
    val session: CloudSession = koinInject()
    val prefs: AppPreferences = koinInject()
    val scope = rememberCoroutineScope()

    // Form fields are remembered MutableState values: each edit recomposes the screen, and they
    // survive recomposition but not configuration changes. These initial values are defaults, and
    // the launch effect overwrites the address.
    val label = remember { mutableStateOf("Mon routeur") }
    val customer = remember { mutableStateOf("CDF") }
    val host = remember { mutableStateOf("192.168.88.1") }
    val port = remember { mutableStateOf("8728") }
    val user = remember { mutableStateOf("admin") }
    val password = remember { mutableStateOf("") }
    val tls = remember { mutableStateOf(false) }
    val showPass = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val tunnelPort = remember { mutableStateOf("22") }
    val winboxPort = remember { mutableStateOf("8291") }
    val priority = remember { mutableStateOf("0") }
    // saving drives the save button's busy state, and error feeds the danger banner above it.
    // error is cleared at the start of each save attempt and by applyDiscovered.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val testError = remember { mutableStateOf<String?>(null) }
    // Vrai une fois le routeur enregistré : affiche l'offre d'accès distant.
    val setupDone = remember { mutableStateOf(false) }

    // --- Auto-détection ---
    val detecting = remember { mutableStateOf(false) }
    // found holds the last discovery result or the single pending router. Its size selects the
    // behaviour below: exactly one gives no picker, more than one shows the picker.
    val found = remember { mutableStateOf<List<DiscoveredRouter>>(emptyList()) }
    val detectError = remember { mutableStateOf<String?>(null) }
    // Only the automatic discovery in the launch effect sets detectedEmpty; the Detect button
    // never does. Because the message also requires found to be empty, a later non-empty Detect
    // result hides it.
    val detectedEmpty = remember { mutableStateOf(false) }
    val showPicker = remember { mutableStateOf(false) }

    // Test de connexion.
    val testing = remember { mutableStateOf(false) }
    // Filled once with the scanner's first /24 prefix, or "192.168.88" when the scanner reports
    // none.
    val subnet = remember { mutableStateOf("") }
    // Holds the text of the last probe result, or null before any test. Its leading check or cross
    // mark selects the colour used to display it.
    val lastTest = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // Préfixe /24 du réseau courant.
        if (subnet.value.isBlank()) subnet.value = scanner.subnetPrefixes().firstOrNull() ?: "192.168.88"

        // 1) Routeur en attente annoncé avant cet écran : pré-remplit l'adresse
        //    (et le nom s'il ne s'agit pas d'un nom d'usine).
        PendingRouterSetup.take()?.let { r ->
            host.value = r.host; tls.value = r.useTls; port.value = r.suggestedPort.toString()
            // The identity becomes the label only when it is non-blank and LanWatch.isFactoryName
            // rejects it. applyDiscovered accepts any non-blank identity.
            if (r.identity.isNotBlank() && !LanWatch.isFactoryName(r.identity)) label.value = r.identity
            // A one-element list means the picker stays hidden and the empty message cannot
            // appear.
            found.value = listOf(r)
            // Returning here skips the gateway lookup and discovery, so the pending router's
            // address is not overwritten.
            return@LaunchedEffect
        }

        // 2) Sinon : adresse du routeur = passerelle du réseau courant, puis recherche
        //    des routeurs du LAN.
        scanner.gatewayIps().firstOrNull()?.let { host.value = it }
        // The header spinner shows while detecting. Clearing detectError removes any message from
        // an earlier attempt.
        detecting.value = true; detectError.value = null
        try {
            // Unlike the Detect button, this automatic pass never applies a single result: the
            // address stays at the gateway value, and only a list of two or more changes the UI,
            // by showing the picker.
            val list = scanner.discover()
            found.value = list
            detectedEmpty.value = list.isEmpty()
        } catch (e: Throwable) {
            // Any throwable is caught. When its message is null, no error text is displayed.
            detectError.value = e.message
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner always stops.
            detecting.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.connectRouter,
            leading = { Icon(Icons.Outlined.Router, contentDescription = null) },
            actions = { if (detecting.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = ObteLinColors.magenta, strokeWidth = 2.dp) },
        )

        // Recomputed on every recomposition from the repository's current router count. When the
        // session refuses another router, a red card with an upgrade button appears and the save
        // button is disabled.
        val limitReached = !session.canAddRouter(repo.listRouters().size)
        RouterQuotaBanner(onUpgrade)
        if (limitReached) JpCard(color = ObteLinColors.error.copy(alpha = 0.12f)) {
            Text(Strings.routerLimitReached, color = ObteLinColors.error, style = MaterialTheme.typography.bodyMedium)
            JpPrimaryButton(Strings.choosePlan, onUpgrade)
        }

        JpCard {
            // --- Auto-détection (message centré si rien ; aucune adresse IP affichée) ---
            detectError.value?.let { Text(it, color = ObteLinColors.error, style = MaterialTheme.typography.bodySmall) }
            // Shown only after the automatic scan returned nothing and no later result has filled
            // found.
            if (detectedEmpty.value && found.value.isEmpty()) {
                Text(Strings.noRouterDetected,
                    color = ObteLinColors.gray, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth(), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
            // Bouton "Détecter" + sélecteur quand plusieurs routeurs sont trouvés.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                // Edits write host directly. A detected or picked router later replaces whatever
                // was typed.
                JpField(Strings.address, host.value, { host.value = it }, "192.168.88.1",
                    modifier = Modifier.weight(1f))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The button is disabled while detecting, so two scans cannot run at
                            // once from here.
                            detecting.value = true; detectError.value = null
                            try {
                                val list = scanner.discover(); found.value = list
                                // Exactly one result is applied immediately. Several results leave
                                // the choice to the picker below. Zero results only empty found,
                                // and the form is left as it is.
                                if (list.size == 1) applyDiscovered(host, tls, port, label, error, list.first())
                            } catch (e: Throwable) { detectError.value = e.message }
                            finally { detecting.value = false }
                        }
                    },
                    enabled = !detecting.value,
                ) { Text(Strings.detect) }
            }
            // The picker appears only when more than one router is known. Its read-only field
            // shows the count, for example "3" followed by the routersFound text.
            if (found.value.size > 1) {
                ExposedDropdownMenuBox(expanded = showPicker.value, onExpandedChange = { showPicker.value = it }) {
                    OutlinedTextField(
                        value = "${found.value.size} ${Strings.routersFound}", onValueChange = {},
                        readOnly = true, modifier = Modifier.fillMaxWidth().menuAnchor(),
                        label = { Text(Strings.chooseRouter) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showPicker.value) },
                        colors = jpTextFieldColors(),
                    )
                    ExposedDropdownMenu(expanded = showPicker.value, onDismissRequest = { showPicker.value = false }) {
                        // Picking an entry closes the menu and copies that router's host, TLS
                        // flag, port and label through applyDiscovered.
                        found.value.forEach { r ->
                            DropdownMenuItem(
                                // Pas d'adresse affichée : modèle + état.
                                text = { Text("${if (r.identity.isBlank()) r.platform else r.identity} · ${if (r.offMap) Strings.routerStateOffMap else Strings.routerStateDetected}") },
                                onClick = { showPicker.value = false; applyDiscovered(host, tls, port, label, error, r) },
                            )
                        }
                    }
                }
            }
            // Enabled only while no probe is running and the address is non-blank.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        testing.value = true; lastTest.value = null
                        // The host is trimmed. A port field that is not an integer, such as
                        // "87a8", falls back to 8728.
                        val ok = scanner.probe(host.value.trim(), port.value.toIntOrNull() ?: 8728, tls.value)
                        // A failed probe reuses the noRouterDetected text, prefixed with a cross.
                        lastTest.value = if (ok) "✓ " + Strings.connectedOk else "✕ " + Strings.noRouterDetected
                        testing.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                enabled = !testing.value && host.value.isNotBlank(),
            ) {
                Text(if (testing.value) Strings.testing else Strings.testConnection)
            }
            lastTest.value?.let { Text(it, style = MaterialTheme.typography.bodySmall,
                color = if (it.startsWith("✓")) ObteLinColors.magenta else ObteLinColors.error) }
        }

        JpCard {
            // An edit that would exceed 12 characters is dropped entirely. Pasting 13 characters
            // therefore keeps the previous value instead of truncating.
            JpField(Strings.routerCustomerTag, customer.value,
                { if (it.length <= 12) customer.value = it }, Strings.customerHint)
            // Identifiant verrouillé.
            JpField(Strings.wbLogin, user.value, {}, "admin", enabled = false)
            // The password is neither trimmed nor validated; it is passed to save exactly as
            // typed. It stays masked unless showPass is true, which PasswordRevealIcon toggles.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(Strings.wbPassword) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordRevealIcon(showPass, Strings.password) },
                colors = jpTextFieldColors(),
            )
            // Renseignements optionnels.
            Text("▾ " + Strings.routerOptionalSection, style = MaterialTheme.typography.labelMedium, color = ObteLinColors.gray)
            // Non-digits are stripped as the user types, so entering "2a2" stores "22". The Winbox
            // port and priority fields below use the same filter.
            JpField(Strings.routerTunnelSshPort, tunnelPort.value, { tunnelPort.value = it.filter(Char::isDigit) }, "22", keyboard = KeyboardType.Number)
            OutlinedTextField(
                value = note.value, onValueChange = { note.value = it },
                label = { Text(Strings.routerNote) }, placeholder = { Text(Strings.routerNoteHint) },
                singleLine = true, modifier = Modifier.fillMaxWidth(), colors = jpTextFieldColors(),
            )
            Text("▾ " + Strings.routerServicesSection, style = MaterialTheme.typography.labelMedium, color = ObteLinColors.gray)
            JpField(Strings.routerWinboxPort, winboxPort.value, { winboxPort.value = it.filter(Char::isDigit) }, "8291", keyboard = KeyboardType.Number)
            JpField(Strings.routerPriority, priority.value, { priority.value = it.filter(Char::isDigit) }, "0", keyboard = KeyboardType.Number)
            error.value?.let { JpBanner(it, danger = true) }
            // Enregistre le routeur puis affiche l'offre d'accès distant.
            JpPrimaryButton(
                Strings.saveRouter,
                {
                    // The quota is checked again at click time against the repository's current
                    // count. If the limit is reached, the message goes to the form's own banner
                    // and nothing is saved.
                    error.value = null; testError.value = null
                    if (!session.canAddRouter(repo.listRouters().size)) {
                        error.value = Strings.routerLimitReached
                    } else {
                        // Set before launching so the button shows its busy state at once. It is
                        // reset in finally whatever the outcome.
                        saving.value = true
                        scope.launch {
                            // Trimmed values are read when the coroutine starts. Edits made while
                            // the save is running do not affect what is stored.
                            val host0 = host.value.trim()
                            val customerTag = customer.value.trim()
                            try {
                                // The label, host and user are trimmed, the port falls back to
                                // 8728 when not numeric, and a blank customer tag is stored as
                                // null.
                                repo.save(label.value.trim(), host0, user.value.trim(), password.value,
                                    tls.value, port.value.toIntOrNull() ?: 8728, null,
                                    customerTag.ifBlank { null })
                                // Set only after save returns without throwing. It reveals the
                                // remote-access offer, and the form keeps its values.
                                setupDone.value = true
                            } catch (e: Throwable) {
                                // The exception message is shown if present; otherwise the generic
                                // connectionFailed text is used.
                                error.value = e.message ?: Strings.connectionFailed
                            } finally { saving.value = false }
                        }
                    }
                },
                saving = saving.value, enabled = !limitReached,
            )
        }

        // Routeur enregistré : offre d'accès distant (plus tard / maintenant).
        if (setupDone.value) {
            JpCard(color = ObteLinColors.success.copy(alpha = 0.12f)) {
                JpSectionHeader(Strings.remoteAccessOfferTitle)
                Text(Strings.remoteAccessOfferHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Row(modifier = Modifier.fillMaxWidth().padding(top = ObteLinSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                    verticalAlignment = Alignment.Top) {
                    // "Later" reports false and "now" reports true. The caller decides what each
                    // choice leads to.
                    OutlinedButton(onClick = { onConnected(false) }, modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.medium) {
                        Text(Strings.remoteAccessOfferLater)
                    }
                    JpPrimaryButton(Strings.remoteAccessOfferNow, { onConnected(true) }, modifier = Modifier.weight(1f))
                }
            }
        }

        // Always shown at the bottom of the scrollable column, below the offer card when that card
        // is present.
        Text(Strings.connectionHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Copies a discovered router's address, TLS flag and suggested port into the form, and clears any
 * save error so a stale failure message disappears. Both the single-result Detect path and the
 * picker use it.
 */
private fun applyDiscovered(
    host: MutableState<String>,
    tls: MutableState<Boolean>,
    port: MutableState<String>,
    label: MutableState<String>,
    error: MutableState<String?>,
    r: DiscoveredRouter,
) {
    host.value = r.host
    tls.value = r.useTls
    port.value = r.suggestedPort.toString()
    // Any non-blank identity replaces the label here, including factory names, because there is no
    // LanWatch check. A blank identity keeps the current label.
    if (r.identity.isNotBlank()) label.value = r.identity
    error.value = null
}
