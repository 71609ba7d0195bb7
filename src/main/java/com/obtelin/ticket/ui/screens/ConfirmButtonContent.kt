/*
 * Renders a "Confirmar" button that turns the pending UpdateConfirm choice into one asynchronous
 * RouterOS operation when tapped. The click handler clears the dialog state first. It then passes
 * the scope and the message, error and busy holders to launchOp, together with the operation built
 * for the chosen case. Progress and results are reported only through the shared MutableState
 * holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.data.update.RouterOsUpdateService
import com.obtelin.ticket.data.update.RouterOsUpdateState
import kotlinx.coroutines.CoroutineScope

internal class ConfirmButtonContent(
    private val confirm: UpdateConfirm,
    private val scope: CoroutineScope,
    private val state: MutableState<RouterOsUpdateState>,
    private val service: RouterOsUpdateService,
    private val s: RouterOsUpdateState,
    private val confirmState: MutableState<UpdateConfirm?>,
    private val busyState: MutableState<Pair<Float, String>>,
    private val pendingChannelState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The handler is rebuilt only when confirm, scope, state, service or s changes. The other
        // state holders come from the composition that last built it.
        val onClick =
            remember(confirm, scope, state, service, s) {
                {
                    // Close the confirmation dialog before starting the selected operation
                    confirmState.value = null
                    // Exactly one branch runs per click. Its operation is created here as a call
                    // argument, before launchOp receives it.
                    when (confirm) {
                        UpdateConfirm.CHANNEL ->
                            launchOp(
                                scope,
                                messageState,
                                errorState,
                                busyState,
                                channelUpdate(service, busyState, pendingChannelState, state),
                            )

                        // Only this branch receives s, as it stood when the handler was last
                        // remembered.
                        UpdateConfirm.INSTALL ->
                            launchOp(
                                scope,
                                messageState,
                                errorState,
                                busyState,
                                installUpdate(service, s, busyState, state, messageState),
                            )

                        UpdateConfirm.FIRMWARE ->
                            launchOp(
                                scope,
                                messageState,
                                errorState,
                                busyState,
                                firmwareUpdate(service, busyState, state, messageState),
                            )
                    }
                }
            }
        TextButton(onClick = onClick) {
            Text("Confirmar")
        }
    }
}
