/*
 * Builds the form for provisioning a router hotspot zone and runs the provisioning when its button
 * is pressed. Every input and result lives in a MutableState holder supplied by the caller, so the
 * class keeps no state of its own. The text fields write straight into those holders, and the
 * click handler reads them, calls the repository, and writes back logs, servers, interfaces, the
 * WAN name and any error. The button stays disabled while a run is in progress and until an
 * interface is chosen, and the run's log lines are listed under it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns every holder passed in here, so values typed into this card are seen by any
 * other code that reads the same holders.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class WifiZoneCardContent(
    val scope: CoroutineScope,
    val repository: RouterRepository,
    val preferences: AppPreferences,
    val hsIfaceMenuState: MutableState<Boolean>,
    val hsIfaceState: MutableState<String>,
    val interfacesState: MutableState<List<NetInterface>>,
    val gatewayState: MutableState<String>,
    val poolStartState: MutableState<String>,
    val poolEndState: MutableState<String>,
    val portalDnsState: MutableState<String>,
    val hsNameState: MutableState<String>,
    val loginByState: MutableState<String>,
    val provisioningState: MutableState<Boolean>,
    val provisionLogState: MutableState<List<String>>,
    val errorState: MutableState<String?>,
    val loadingState: MutableState<Boolean>,
    val serversState: MutableState<List<HotspotServer>>,
    val wanState: MutableState<String>,
) {

    /**
     * The getter builds a new lambda on every read, and that lambda reads the state values during
     * composition, so a change to any holder recomposes the card.
     */
    val content: @Composable ColumnScope.() -> Unit
        get() = {
            JpSectionHeader(Strings.provisionZone)
            ExposedDropdownMenuBox(
                expanded = hsIfaceMenuState.value,
                onExpandedChange = { hsIfaceMenuState.value = it },
            ) {
                // The holders themselves are passed rather than their values, so a selection made
                // in the menu reaches the button's enabled check and the provisioning call below.
                InterfaceMenuItems(hsIfaceState, hsIfaceMenuState, interfacesState)
            }
            OutlinedTextField(
                value = gatewayState.value,
                onValueChange = { gatewayState.value = it },
                label = { Text(Strings.gatewayCidr) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = poolStartState.value,
                onValueChange = { poolStartState.value = it },
                label = { Text(Strings.poolStart) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = poolEndState.value,
                onValueChange = { poolEndState.value = it },
                label = { Text(Strings.poolEnd) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = portalDnsState.value,
                onValueChange = { portalDnsState.value = it },
                label = { Text(Strings.portalDns) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = hsNameState.value,
                onValueChange = { hsNameState.value = it },
                label = { Text(Strings.hotspotName) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = loginByState.value,
                onValueChange = { loginByState.value = it },
                label = { Text(Strings.loginBy) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            JpPrimaryButton(
                text = if (provisioningState.value) Strings.provisioning else Strings.provisionZone,
                enabled = !provisioningState.value && hsIfaceState.value.isNotBlank(),
                onClick = {
                    provisioningState.value = true
                    provisionLogState.value = emptyList()
                    scope.launch {
                        // Clearing the error first stops a message from an earlier failed run from
                        // showing during the new one.
                        errorState.value = null
                        // The loading and provisioning flags are both cleared in the finally
                        // block, whether the run succeeds or fails.
                        loadingState.value = true
                        try {
                            // The field values are read when the coroutine runs, so the request
                            // uses the form contents as they stand at the moment of the click.
                            val result = repository.provisionHomeHotspotZone(
                                hotspotIface = hsIfaceState.value,
                                gateway = gatewayState.value,
                                poolStart = poolStartState.value,
                                poolEnd = poolEndState.value,
                                portalDns = portalDnsState.value,
                                hotspotName = hsNameState.value,
                                loginBy = loginByState.value,
                            )
                            // Logs appear only after provisioning returns; if it throws, the list
                            // stays empty because the click handler cleared it.
                            provisionLogState.value = result.logs
                            // Setup is marked done before the refresh calls below, so it stays
                            // marked done even if one of those refreshes fails afterwards.
                            preferences.markSetupDone(true)
                            // Rethrowing a failure hands it to the catch block, which also skips
                            // the interface refresh and WAN detection that follow.
                            repository.listHotspotServers().onSuccess { servers -> serversState.value = servers }
                                .onFailure { throw it }
                            // The interface list is reloaded here, so the dropdown and the stored
                            // selection can be checked against what the router reports after
                            // provisioning.
                            repository.listInterfaces().onSuccess { interfaces -> interfacesState.value = interfaces }
                                .onFailure { throw it }
                            // A failed WAN detection does not count as an error; it just leaves
                            // the WAN name empty.
                            wanState.value = repository.detectWanInterface().getOrElse { "" }
                        } catch (exception: Throwable) {
                            // If the exception has no message, its string form is used as the
                            // error text for this failure.
                            errorState.value = exception.message ?: exception.toString()
                        } finally {
                            // Because this runs in finally, the loading indicator is cleared on
                            // every outcome.
                            loadingState.value = false
                            // Resetting this flag re-enables the button and switches its label
                            // back from the in-progress text.
                            provisioningState.value = false
                        }
                    }
                },
            )
            provisionLogState.value.forEach { line ->
                Text(
                    line,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
}
