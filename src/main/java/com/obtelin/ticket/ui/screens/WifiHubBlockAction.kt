/*
 * Suspends through a block request and then a full hub reload, so callers must run it inside a
 * coroutine. The message state is written between the two steps.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.ui.i18n.Strings

// Blocks the client, reports success in the message state, then reloads in any case.
internal suspend fun WifiHubScreenBlockAction(
    wifi: WifiService,
    stack: WifiService.Stack,
    client: WifiService.Client,
    messageState: MutableState<Pair<Boolean, String>?>,
    loadingState: MutableState<Boolean>,
    stackState: MutableState<WifiService.Stack?>,
    radiosState: MutableState<List<WifiService.Radio>>,
    clientsState: MutableState<List<WifiService.Client>>,
    blockedState: MutableState<List<Pair<String, String>>>,
) {
    val result = wifi.block(stack, client)
    // Only success writes a message, as a true-flagged pair; on failure messageState keeps its
    // previous value. The French text names client.mac, while the English text does not.
    result.onSuccess {
        messageState.value = true to Strings.tr("${client.mac} bloqué.", "Blocked.")
    }
    wifiHubScreenReload(
        wifi = wifi,
        loadingState = loadingState,
        stackState = stackState,
        radiosState = radiosState,
        clientsState = clientsState,
        blockedState = blockedState,
    )
}
