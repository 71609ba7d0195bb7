/*
 * Renders one lazy-list item that reports whether the PPPoE server is running and, when it is not,
 * offers one button per interface. The running flag is recomputed from the shared servers state on
 * each recomposition, so the border, title and body switch together. Each button launches a
 * coroutine on the given scope and hands every shared state holder to runSubscriberAction, so
 * whatever that call writes back appears on the next recomposition.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes state holders rather than plain values, so reading .value inside invoke makes the card
 * recompose when they change.
 */
internal class ServerStatusItem(
    private val servers: MutableState<List<Map<String, String>>>,
    private val ifaces: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val service: PppoeService,
    private val repository: RouterRepository,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val subs: MutableState<List<PppoeService.Subscriber>>,
    private val active: MutableState<List<Map<String, String>>>,
    private val profiles: MutableState<List<Map<String, String>>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The server counts as running as soon as one entry is not disabled.
        val running = servers.value.any { it["disabled"] != "true" }
        // An empty servers list gives running false, so the amber border and the "off" texts show.
        // An entry without a disabled key counts as enabled, because null is not the string
        // "true".
        JpCard(border = BorderStroke(1.dp, if (running) ObteLinColors.success.copy(alpha = 0.4f) else ObteLinColors.amber.copy(alpha = 0.4f))) {
            Text(
                Strings.tr(if (running) "Serveur PPPoE actif" else "Serveur PPPoE à activer",
                    if (running) "PPPoE server running" else "PPPoE server off"),
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (running) servers.value.joinToString(" · ") { "${it["interface"]} (${it["service-name"] ?: "pppoe"})" }
                else Strings.tr("Choisissez l'interface où sont branchées les antennes des abonnés :", "Pick the interface facing subscribers:"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (!running) {
                // The row scrolls sideways so a long interface list stays reachable, and the
                // remembered state keeps its position across recompositions.
                val scroll = rememberScrollState()
                Row(
                    modifier = Modifier.horizontalScroll(scroll),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // If ifaces is empty, the row stays blank.
                    for (name in ifaces.value) {
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    EnableServerAndRefresh(service, name, scope, message, repository, loading, subs, active, profiles, servers, ifaces).execute()
                                }
                            },
                        ) {
                            InterfaceLabel(name)
                        }
                    }
                }
            }
        }
    }

}
