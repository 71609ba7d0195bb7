/*
 * Builds the ports list header as a lazy-list item, with a title, a subtitle and one action
 * button. The button launches reload in the caller's coroutine scope. It passes on the screen's
 * own MutableState holders for loading, wan, bridges and ports, so writes to them recompose
 * whatever reads them.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.launch

// Header of the ports list, with a button that reloads the router ports.
internal class PortsScreenHeaderItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: RouterRepository,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val wan: androidx.compose.runtime.MutableState<String?>,
    private val bridges: androidx.compose.runtime.MutableState<List<String>>,
    private val ports: androidx.compose.runtime.MutableState<List<Port>>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        // Title and subtitle come from Strings.tr with a French and an English text. The button's
        // enabled flag follows loading.value, so it stays disabled while loading is true.
        com.obtelin.ticket.ui.components.JpScreenHeader(
            title = com.obtelin.ticket.ui.i18n.Strings.tr("Ports du routeur", "Router ports"),
            subtitle = com.obtelin.ticket.ui.i18n.Strings.tr("Branchements, rôle de chaque port, nom et activation.", "Links, roles, names."),
            actions = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        scope.launch { reloadPorts(repo, loading, wan, bridges, ports) }
                    },
                    enabled = !loading.value,
                    content = { androidx.compose.material3.Text(com.obtelin.ticket.ui.i18n.Strings.refresh) },
                )
            },
        )
    }
}
