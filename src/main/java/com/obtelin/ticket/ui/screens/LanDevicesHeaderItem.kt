/*
 * Renders the network-devices screen header with a French/English title, a subtitle and a single
 * Refresh action. The action launches load in the caller's coroutine scope. It passes load the
 * router config, repository, access service and every shared state holder. The header keeps no
 * state of its own, so the content below reflects whatever load writes into those holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.access.DeviceAccessService
import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.cloud.VpsDeviceQuota
import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@Suppress("unused")
private fun LanDevicesHeaderItem(
    scope: CoroutineScope,
    config: RouterConfig,
    repository: RouterRepository,
    service: DeviceAccessService,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    devices: MutableState<List<VpsDevice>>,
    quota: MutableState<VpsDeviceQuota?>,
    accessStates: MutableState<Map<Int, TempAccess.State>>,
    found: MutableState<List<VpsDiscoveredDevice>?>,
    onLan: MutableState<Boolean?>,
) {
    JpScreenHeader(
        title = Strings.tr("Équipements du réseau", "Network devices"),
        subtitle = Strings.tr("Administrez vos antennes et appareils derrière le MikroTik, depuis n'importe où.", "Manage devices behind the MikroTik from anywhere."),
        actions = {
            TextButton(
                onClick = { scope.launch { load(config, repository, service, error, loading, devices, quota, accessStates, found, onLan) } },
                enabled = !loading.value,
            ) { Text(Strings.tr("Actualiser", "Refresh")) }
        },
    )
}
