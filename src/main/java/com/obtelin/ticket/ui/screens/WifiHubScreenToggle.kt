/*
 * Switches one radio of one stack on or off. Each call launches its own coroutine in scope, and
 * inside it setEnabled finishes before reload starts. The message pair uses false to flag an
 * error. All list and loading delegates are passed through untouched to reload.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.obtelin.ticket.data.wifi.WifiService
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Executa o setEnabled e recarrega. Falha fica em message. */
internal class WifiHubScreenToggle(
    private val scope: CoroutineScope,
    private val wifi: WifiService,
    private val stack: WifiService.Stack,
    private val radio: WifiService.Radio,
    private val messageDelegate: MutableState<Pair<Boolean, String>?>,
    private val loadingDelegate: MutableState<Boolean>,
    private val stackDelegate: MutableState<WifiService.Stack?>,
    private val radiosDelegate: MutableState<List<WifiService.Radio>>,
    private val clientsDelegate: MutableState<List<WifiService.Client>>,
    private val blockedDelegate: MutableState<List<Pair<String, String>>>,
) : (Boolean) -> Unit {
    private var message: Pair<Boolean, String>? by messageDelegate

    override fun invoke(
        on: Boolean
    ) {
        scope.launch {
            // If the exception has no message, an empty string is stored. Success leaves message
            // as it was, so an earlier error is not cleared here.
            wifi.setEnabled(stack, radio, on).onFailure { e ->
                message = false to
                        (e.message ?: "")
            }
            // Runs on success and failure alike, so the screen refreshes even after a failed
            // toggle.
            reload(
                wifi = wifi,
                loadingDelegate = loadingDelegate,
                stackDelegate = stackDelegate,
                radiosDelegate = radiosDelegate,
                clientsDelegate = clientsDelegate,
                blockedDelegate = blockedDelegate,
            )
        }
    }
}
