/*
 * Parts of PortsScreen that it calls and no other file holds: the summary line over the port list,
 * the label of a bridge chip in the edit dialog, and the dialog's Save button, which writes the
 * port's comment and moves it into, between or out of bridges before reloading the list.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Counts of the listed ports and the WAN port, when one is known. */
@Composable
internal fun PortsSummary(ports: List<Port>, wanName: String?) {
    JpCard {
        Text(
            Strings.tr(
                "${ports.size} port(s) · ${ports.count { it.running }} branché(s) · ${ports.count { it.disabled }} désactivé(s)",
                "${ports.size} port(s) · ${ports.count { it.running }} linked · ${ports.count { it.disabled }} disabled",
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        wanName?.let { Text(Strings.tr("Internet : $it", "Internet: $it"), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun PortsBridgeLabel(bridge: String) {
    Text(bridge)
}

/**
 * Closes the dialog, then writes the comment when it changed and, when the chosen bridge differs
 * from the port's, removes, moves or adds its bridge-port row. The outcome goes to [message] and
 * the list is reloaded either way.
 */
@Composable
internal fun PortsEditConfirm(
    coroutineScope: CoroutineScope,
    comment: String,
    port: Port,
    repo: RouterRepository,
    target: String?,
    onEdit: (Port?) -> Unit,
    message: (Pair<Boolean, String?>?) -> Unit,
    reload: suspend () -> Unit,
    bridges: List<String>,
    ports: List<Port>,
) {
    TextButton(onClick = {
        onEdit(null)
        coroutineScope.launch {
            val result = runCatching {
                if (comment.trim() != port.comment) {
                    repo.setRow("/interface", port.id, mapOf("comment" to comment.trim())).getOrThrow()
                }
                if (target != port.bridge && (target == null || target in bridges)) {
                    val portId = port.portId
                    when {
                        target == null -> portId?.let { repo.removeRow("/interface/bridge/port", it).getOrThrow() }
                        portId != null -> repo.setRow("/interface/bridge/port", portId, mapOf("bridge" to target)).getOrThrow()
                        else -> repo.addToBridge(target, port.name).getOrThrow()
                    }
                }
            }
            val name = comment.trim().ifBlank { port.name }
            message(
                result.fold(
                    onSuccess = { true to Strings.tr("${port.name} enregistré : $name", "${port.name} saved: $name") },
                    onFailure = { false to it.message },
                ),
            )
            reload()
        }
    }) { Text(Strings.tr("Enregistrer", "Save")) }
}
