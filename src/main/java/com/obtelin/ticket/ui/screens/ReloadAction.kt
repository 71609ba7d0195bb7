/*
 * Wraps a full reload of the screen data as a plain no-argument function that can be handed to a
 * click handler. Each call starts a coroutine in the given scope, which passes the fixed stack and
 * id, plus the loading, stack, radios, clients and blocked states, to loadAll.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.WifiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler that launches a coroutine in [scope] working on [id] of [stack] and updating the
 * screen state.
 */
private class ReloadAction(
    private val scope: CoroutineScope,
    private val wifi: WifiService,
    private val stack: WifiService.Stack,
    private val id: String,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val stackState: androidx.compose.runtime.MutableState<WifiService.Stack>,
    private val radiosState: androidx.compose.runtime.MutableState<List<WifiService.Radio>>,
    private val clientsState: androidx.compose.runtime.MutableState<List<WifiService.Client>>,
    private val blockedState: androidx.compose.runtime.MutableState<List<Pair<String, String>>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once. The load itself runs inside scope, so cancelling that scope also
        // stops an unfinished reload.
        scope.launch {
            loadAll(
                wifi, stack, id, loadingState, stackState, radiosState,
                clientsState, blockedState,
            )
        }
    }
}
