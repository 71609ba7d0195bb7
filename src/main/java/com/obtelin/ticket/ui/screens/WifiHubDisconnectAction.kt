/*
 * Builds an onClick lambda that, each time it is invoked, launches a coroutine in the given scope.
 * That coroutine disconnects one client of a stack and then refreshes the hub states, and repeated
 * clicks start independent jobs.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.wifi.WifiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click action: disconnects the client, ignores the outcome and reloads without touching the message.
internal fun WifiHubDisconnectAction(
    scope: CoroutineScope,
    wifi: WifiService,
    stack: WifiService.Stack,
    client: WifiService.Client,
    loadingState: MutableState<Boolean>,
    stackState: MutableState<WifiService.Stack?>,
    radiosState: MutableState<List<WifiService.Radio>>,
    clientsState: MutableState<List<WifiService.Client>>,
    blockedState: MutableState<List<Pair<String, String>>>,
): () -> Unit = {
    scope.launch {
        wifi.disconnect(stack, client)
        // Runs only after disconnect returns, so the lists are fetched again after the router has
        // been asked to drop the client.
        wifiHubScreenReload(
            wifi = wifi,
            loadingState = loadingState,
            stackState = stackState,
            radiosState = radiosState,
            clientsState = clientsState,
            blockedState = blockedState,
            clearMessage = false,
        )
    }
}
