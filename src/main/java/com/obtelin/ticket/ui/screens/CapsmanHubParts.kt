/*
 * The CAPsMAN hub's parts that stood nowhere: the shared reload that the header and the start/stop
 * jobs call with the screen's states, the stop button's label, the SSID/password/bridge editor,
 * the notices and the divider between the status card and the editor.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.ui.components.CompactButtonRow
import com.obtelin.ticket.ui.components.JpTextField
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** Status, access points, clients and bridges read again into the screen's states (as the screen's own reload). */
internal suspend fun reload(
    caps: CapsmanService,
    repo: RouterRepository,
    loading: MutableState<Boolean>,
    status: MutableState<CapsmanService.Status?>,
    ssid: MutableState<String>,
    aps: MutableState<List<CapsmanService.Ap>>,
    clients: MutableState<List<CapsmanService.Client>>,
    bridges: MutableState<List<String>>,
    bridge: MutableState<String>,
) {
    loading.value = true
    val s = caps.status()
    status.value = s
    if (ssid.value.isBlank()) ssid.value = s.ssid.ifBlank { repo.activeRouter?.name ?: "" }
    aps.value = caps.aps(s.flavor)
    clients.value = caps.clients(s.flavor)
    bridges.value = repo.listTable("/interface/bridge").getOrDefault(emptyList()).mapNotNull { it["name"] }
    if (bridge.value.isBlank()) bridge.value = bridges.value.firstOrNull { it == "bridge-jpc" } ?: bridges.value.firstOrNull().orEmpty()
    loading.value = false
}

internal val disableCapsmanLabel: @Composable RowScope.() -> Unit = { Text(Strings.tr("Arrêter CAPsMAN", "Stop CAPsMAN")) }

@Composable
internal fun CapsmanNoFlavorNotice() {
    Text(
        Strings.tr("CAPsMAN n'est pas disponible sur ce routeur.", "CAPsMAN is not available on this router."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun CapsmanDivider() = HorizontalDivider()

/** Network name, password (empty for an open network) and the bridge the clients land on. */
@Composable
internal fun CapsmanSsidEditor(
    ssid: MutableState<String>,
    pass: MutableState<String>,
    bridges: MutableState<List<String>>,
    bridge: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
        JpTextField(ssid.value, { ssid.value = it }, Strings.tr("Nom du réseau (SSID)", "Network name (SSID)"))
        JpTextField(pass.value, { pass.value = it }, Strings.password)
        CompactButtonRow {
            bridges.value.forEach { b ->
                FilterChip(selected = bridge.value == b, onClick = { bridge.value = b }, label = { Text(b) })
            }
        }
    }
}

@Composable
internal fun CapsmanNoApsNotice() {
    Text(
        Strings.tr("Aucun point d'accès connecté.", "No access point connected."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
