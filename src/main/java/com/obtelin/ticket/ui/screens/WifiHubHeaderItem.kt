/*
 * Renders the Wi-Fi hub title row and wires its one action to the shared reload routine. The five
 * hub states are passed straight through to wifiHubScreenReload, so the screen reads the same
 * state objects that the reload updates. The button's enabled flag comes from reading loadingState
 * during composition.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Screen header with a refresh button that is disabled while a reload is running.
@Composable
internal fun LazyItemScope.WifiHubHeaderItem(
    scope: CoroutineScope,
    wifi: WifiService,
    loadingState: MutableState<Boolean>,
    stackState: MutableState<WifiService.Stack?>,
    radiosState: MutableState<List<WifiService.Radio>>,
    clientsState: MutableState<List<WifiService.Client>>,
    blockedState: MutableState<List<Pair<String, String>>>,
) {
    JpScreenHeader(
        title = Strings.tr("Wi-Fi", "Wi-Fi"),
        subtitle = Strings.tr(
            "Réseaux du routeur et appareils connectés, en direct.",
            "Router networks and live clients.",
        ),
        actions = {
            val reload: () -> Unit = remember(scope, wifi) {
                {
                    // The lambda is remembered against scope and wifi only, so recompositions
                    // reuse it. Each click launches its own coroutine in the caller's scope, which
                    // outlives the composition pass.
                    scope.launch {
                        wifiHubScreenReload(
                            wifi = wifi,
                            loadingState = loadingState,
                            stackState = stackState,
                            radiosState = radiosState,
                            clientsState = clientsState,
                            blockedState = blockedState,
                        )
                    }
                }
            }
            TextButton(onClick = reload, enabled = !loadingState.value) {
                // Strings.tr receives the French label first and the English one second, matching
                // the title and subtitle above.
                Text(Strings.tr("Actualiser", "Refresh"))
            }
        },
    )
}
