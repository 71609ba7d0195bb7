/*
 * Draws one port entry: a title line, a status line, an enable switch and an edit button. The
 * switch and the button delegate to PortSwitchChange and EditPortAction. Both are kept with
 * remember, so recomposition reuses them until their keys change. The shared MutableState values
 * pass through to those handlers untouched.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.PortRowContent(port: Port, repository: RouterRepository, mgmt: String?, scope: CoroutineScope, wan: MutableState<String?>, message: MutableState<Pair<Boolean, String?>?>, loading: MutableState<Boolean>, bridges: MutableState<List<String>>, ports: MutableState<List<Port>>, confirm: MutableState<Pair<String, suspend () -> Unit>?>, editing: MutableState<Port?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // Blank parts are dropped, so a port with no comment shows just its name and no
            // dangling separator.
            Text(listOf(port.name, port.comment).filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.SemiBold)
            // Blank role or speed parts are skipped. Ports without a link are tinted amber.
            Text(listOf(role(wan, port), if (port.running) Strings.tr("branché", "linked") else Strings.tr("débranché", "no link"), port.speed).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = if (port.running) MaterialTheme.colorScheme.onSurfaceVariant else ObteLinColors.amber)
        }
        val toggle = remember(repository, port, mgmt, scope) { PortSwitchChange(port, mgmt, scope, repository, message, loading, wan, bridges, ports, confirm) }
        // The switch shows "enabled" as the inverse of port.disabled.
        Switch(checked = !port.disabled, onCheckedChange = toggle)
    }
    val edit = remember(port) { EditPortAction(port, editing) }
    TextButton(onClick = edit) { Text(Strings.tr("Modifier", "Edit")) }
}
