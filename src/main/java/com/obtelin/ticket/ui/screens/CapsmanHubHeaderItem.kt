/*
 * Renders the header row of the CAPsMAN hub list, with a title, a subtitle and a refresh button.
 * The class keeps the coroutine scope, the service, the repository and the MutableState holders
 * that the other list items also read. Its only action hands all of them to
 * capsmanHubScreenReload, so whatever that call writes lands in state the rest of the screen
 * already displays.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CapsmanHubHeaderItem(
    private val scope: CoroutineScope,
    private val caps: CapsmanService,
    private val repo: RouterRepository,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<CapsmanService.Status?>,
    private val ssid: MutableState<String>,
    private val aps: MutableState<List<CapsmanService.Ap>>,
    private val clients: MutableState<List<CapsmanService.Client>>,
    private val bridges: MutableState<List<String>>,
    private val bridge: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        JpScreenHeader(
            title = "CAPsMAN",
            subtitle = Strings.tr(
                "Un seul Wi-Fi sur tous vos points d'accès MikroTik : les clients passent de l'un à l'autre sans se reconnecter.",
                "One Wi-Fi across all access points."
            ),
            action = {
                // Reloads the CAPsMAN state; disabled while a load is running.
                TextButton(
                    onClick = {
                        scope.launch {
                            // Launching in the stored scope lets onClick return at once. The
                            // reload job then follows that scope's lifetime, not this
                            // composable's.
                            reload(
                                caps = caps,
                                repo = repo,
                                loading = loading,
                                status = status,
                                ssid = ssid,
                                aps = aps,
                                clients = clients,
                                bridges = bridges,
                                bridge = bridge,
                            )
                        }
                    },
                    enabled = !loading.value,
                ) {
                    Text(Strings.tr("Actualiser", "Refresh"))
                }
            },
        )
    }
}
