/*
 * Shows a router's Wi-Fi setup as three cards: configurations, access points and connected
 * clients. One local reload coroutine reads each table through RouterRepository and writes it into
 * Compose state, which redraws the cards. For each table it tries the CAPsMAN path first and falls
 * back to the matching plain Wi-Fi path when that request fails. Reload runs once when the screen
 * enters composition and again on each Refresh tap.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.launch

import org.koin.compose.currentKoinScope

/** CAPsMAN / Wi-Fi manager: configurations (the SSIDs), managed access points and connected clients. */
@Composable
fun CapsmanScreen() {
    val scope = currentKoinScope()
    // Keyed on the Koin scope, so the repository is fetched again only when the scope changes, not
    // on every recomposition.
    val repo = remember(scope) { scope.get<RouterRepository>() }
    val coroutineScope = rememberCoroutineScope()
    // Each row is a map from field name to its string value, as listTable returns it. All three
    // lists start empty, so the cards show the no-data text until the first load ends.
    var configurations by remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var accessPoints by remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var clients by remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Each call launches a new coroutine in the composition's scope. Compose cancels that scope
    // when the screen leaves, which also stops any load still running.
    fun reload() {
        coroutineScope.launch {
            error = null
            // CAPsMAN tables; fall back to the plain Wi-Fi ones when a CAPsMAN request fails.
            val configs = repo.listTable("/caps-man/configuration")
            configs.getOrNull()?.let { configurations = it }
            // If both the CAPsMAN and the plain request fail, the list keeps its earlier value and
            // no error is shown for this table.
            if (configs.isFailure) repo.listTable("/interface/wifi/configuration").getOrNull()?.let { configurations = it }

            val aps = repo.listTable("/caps-man/interface")
            aps.getOrNull()?.let { accessPoints = it }
            // Same fallback as configurations: the plain interface list stands in for CAPsMAN
            // interfaces, and a double failure leaves the old list in place.
            if (aps.isFailure) repo.listTable("/interface/wifi").getOrNull()?.let { accessPoints = it }

            val registrations = repo.listTable("/caps-man/registration-table")
            registrations.getOrNull()?.let { clients = it }
            // The inner let yields Unit when the fallback succeeds and null when it also fails. So
            // error is set, to the CAPsMAN failure's message, only when both registration requests
            // fail. Each reload clears error before it starts.
            registrations.exceptionOrNull()?.let { primary ->
                repo.listTable("/interface/wifi/registration-table").getOrNull()?.let { clients = it }
                    .let { if (it == null) error = primary.message }
            }
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(title = Strings.capsman)
        Text(Strings.capsmanHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The error line appears only when error holds a message.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedButton(onClick = ::reload, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
            Icon(Icons.Filled.Refresh, null)
            Text(Strings.refresh)
        }

        JpCard {
            JpSectionHeader("${Strings.configurations} (${configurations.size})")
            if (configurations.isEmpty()) Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
            configurations.forEach { cfg ->
                Column(Modifier.padding(vertical = ObteLinSpacing.xxs)) {
                    Text(cfg["name"] ?: "?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                    // Missing fields drop out, and blank security or channel values are skipped
                    // too; ssid is kept even when blank. For ssid "Office", security "wpa2-psk"
                    // and a blank channel, the line reads "SSID Office  •  wpa2-psk". With no
                    // fields at all it is an empty string.
                    val detail = listOfNotNull(
                        cfg["ssid"]?.let { "SSID $it" },
                        cfg["security"]?.takeIf { it.isNotBlank() },
                        cfg["channel"]?.takeIf { it.isNotBlank() },
                    ).joinToString("  •  ")
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        JpCard {
            JpSectionHeader("${Strings.accessPoints} (${accessPoints.size})")
            if (accessPoints.isEmpty()) Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
            accessPoints.forEach { ap ->
                Row(Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xxs), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The name falls back to radio-name, then to "?". The second line falls
                        // back from master-interface to the MAC address, then to an empty string.
                        Text(ap["name"] ?: ap["radio-name"] ?: "?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                        Text(ap["master-interface"] ?: ap["mac-address"] ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // An entry counts as running if running is exactly "true" or current-state
                    // contains "running" in any case. So "Running-AP" counts, but "yes" in the
                    // running field does not.
                    val running = ap["running"] == "true" || ap["current-state"]?.contains("running", true) == true
                    JpStatusChip(if (running) Strings.online else "off", kind = if (running) JpStatusKind.Active else JpStatusKind.Neutral)
                }
            }
        }

        JpCard {
            JpSectionHeader("${Strings.connectedClients} (${clients.size})")
            if (clients.isEmpty()) Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
            clients.forEach { client ->
                Row(Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xxs), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(client["mac-address"] ?: "?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                        val detail = listOfNotNull(
                            client["interface"]?.takeIf { it.isNotBlank() },
                            client["uptime"]?.takeIf { it.isNotBlank() },
                        ).joinToString("  •  ")
                        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // signal-strength is preferred over signal. No chip is drawn when both are
                    // absent or the chosen value is blank.
                    val signal = client["signal-strength"] ?: client["signal"]
                    signal?.takeIf { it.isNotBlank() }?.let { JpStatusChip("${Strings.signal} $it", kind = JpStatusKind.Completed) }
                }
            }
        }
    }
}
