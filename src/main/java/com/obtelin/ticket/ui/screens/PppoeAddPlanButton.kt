/*
 * Draws a text button that creates a PPPoE profile from the entered name and rate. It reuses the
 * local and remote addresses of an existing "jpc-pppoe" profile when one is in the list. A click
 * closes the add-profile form, then launches a coroutine. That coroutine passes the addProfile
 * result and a translated success message to act, together with the shared screen state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PppoeAddPlanButton(
    private val scope: CoroutineScope,
    private val service: PppoeService,
    private val repository: RouterRepository,
    private val name: MutableState<String>,
    private val addingProfile: MutableState<Boolean>,
    private val profiles: MutableState<List<Map<String, String>>>,
    private val rate: MutableState<String>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val subs: MutableState<List<PppoeService.Subscriber>>,
    private val active: MutableState<List<Map<String, String>>>,
    private val servers: MutableState<List<Map<String, String>>>,
    private val ifaces: MutableState<List<String>>
) {

    @Composable
    fun Content() {
        // A name made only of whitespace counts as blank, so the button stays disabled until real
        // text is typed.
        val enabled = !name.value.isBlank()
        // The remember keys cover only scope, service and repository. The lambda reads name, rate
        // and profiles through their MutableState values when clicked, so the button always uses
        // the current input without being rebuilt.
        val onClick: () -> Unit = remember(
            scope,
            service,
            repository
        ) {
            {
                // The form is hidden at once, before the coroutine starts its work.
                addingProfile.value = false
                scope.launch {
                    // Reuse the addresses of the existing "jpc-pppoe" profile, if any
                    val profile = profiles.value.firstOrNull { it["name"] == "jpc-pppoe" }
                    // If no "jpc-pppoe" profile exists, or it lacks an address key, empty strings
                    // are passed to addProfile.
                    val localAddr = profile?.get("local-address") ?: ""
                    val pool = profile?.get("remote-address") ?: ""
                    // addProfile is called while act's arguments are built, so the profile is
                    // created before act runs. The French message includes the profile name, while
                    // the English one does not.
                    act(
                        scope,
                        message,
                        service,
                        repository,
                        loading,
                        subs,
                        active,
                        profiles,
                        servers,
                        ifaces,
                        service.addProfile(
                            name.value,
                            rate.value,
                            localAddr,
                            pool
                        ),
                        Strings.tr(
                            "Forfait « " + name.value + " » créé.",
                            "Created."
                        )
                    )
                }
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = { Text(Strings.tr("Créer le forfait", "Create plan")) }
        )
    }
}
