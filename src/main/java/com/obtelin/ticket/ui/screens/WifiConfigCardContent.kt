/*
 * Renders a card listing wireless interfaces, each given as a string map, with a name, an info
 * line, an enable switch and inline SSID editing. All state lives in caller-owned MutableState
 * holders: wlans supplies the rows, editing holds the .id of the row being edited, and ssidInput
 * holds the typed SSID. The switch and the Apply button launch toggleWlan or applyWifiProfile on
 * the given scope, passing these shared holders along with wifiPath, error and secProfiles.
 * Because editing holds a single id, at most one row shows the editor at a time.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card listing the wireless interfaces with an enable switch and inline SSID editing.
 */
@Composable
internal fun ColumnScope.WifiConfigCardContent(
    wlans: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    scope: CoroutineScope,
    repository: RouterRepository,
    wifiPath: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    secProfiles: androidx.compose.runtime.MutableState<List<Map<String, String>>>,
    editing: androidx.compose.runtime.MutableState<String?>,
    ssidInput: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String?>,
) {
    JpSectionHeader("${Strings.wireless} (${wlans.value.size})")
    if (wlans.value.isEmpty()) {
        Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    wlans.value.forEach { w ->
        val id = w[".id"] ?: return@forEach
        // Only the exact string "true" counts as disabled, so a missing key shows the switch as
        // on.
        val disabled = w["disabled"] == "true"
        Column(modifier = Modifier.padding(vertical = ObteLinSpacing.xxs), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(w["name"] ?: "?", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                    // Only present parts are joined; for example, ssid "Home", a blank band and
                    // running "true" give "SSID: Home  •  " followed by the online label, while an
                    // empty ssid still yields "SSID: ".
                    Text(listOfNotNull(w["ssid"]?.let { "SSID: $it" }, w["band"]?.takeIf { it.isNotBlank() }, if (w["running"] == "true") Strings.online else null).joinToString("  •  "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The new checked value is passed on as it; the switch itself only moves once
                // wlans is updated.
                Switch(checked = !disabled, onCheckedChange = {
                    scope.launch { toggleWlan(repository, id, it, wifiPath, scope, wlans, error, secProfiles) }
                })
            }
            if (editing.value == id) {
                OutlinedTextField(value = ssidInput.value, onValueChange = { ssidInput.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("SSID") }, singleLine = true, shape = MaterialTheme.shapes.medium)
                Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
                    JpPrimaryButton(Strings.apply, onClick = { scope.launch { applyWifiProfile(repository, id, wifiPath, ssidInput, editing, message, scope, wlans, error, secProfiles) } }, modifier = Modifier.weight(1f))
                    // Cancel clears editing but keeps ssidInput, which the next Edit overwrites.
                    OutlinedButton(onClick = { editing.value = null }, modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.medium) { Text(Strings.cancel) }
                }
            } else {
                // Editing another row replaces the id and reseeds ssidInput with that row's SSID,
                // discarding unapplied text.
                OutlinedButton(onClick = { editing.value = id; ssidInput.value = w["ssid"] ?: "" }, shape = MaterialTheme.shapes.medium) { Text(Strings.edit) }
            }
        }
    }
}
