/*
 * Handles a flip of a port's switch. Turning a port on, or turning off an ordinary port, launches
 * the change at once in the given scope. Turning off the WAN port, a bridge, or the port whose
 * address (without its prefix length) matches mgmt does not act yet. Instead, it stores a prompt
 * and the pending action in confirm.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PortSwitchChange(private val port: Port, private val mgmt: String?, private val scope: CoroutineScope, private val repository: RouterRepository, private val message: MutableState<Pair<Boolean, String?>?>, private val loading: MutableState<Boolean>, private val wan: MutableState<String?>, private val bridges: MutableState<List<String>>, private val ports: MutableState<List<Port>>, private val confirm: MutableState<Pair<String, suspend () -> Unit>?>) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // The lambda captures checked, so the requested state survives even when the action runs
        // later, after confirmation.
        val go: suspend () -> Unit = { setPortEnabled(repository, port, checked, message, loading, wan, bridges, ports) }
        // Disabling the WAN, management or bridge interface asks for confirmation first
        val risky = !checked && (port.name == wan.value || (mgmt != null && port.address?.substringBefore('/') == mgmt) || port.type == "bridge")
        // Nothing changes on the router here; only whoever invokes the stored action applies it.
        if (risky) confirm.value = Strings.tr("Désactiver ${port.name} peut couper Internet ou votre accès au routeur. Continuer ?", "This may cut access. Continue?") to go
        else scope.launch { go() }
    }
}
