/*
 * Draws the Save button of the radio editor. A click closes the editor, then a coroutine sends the
 * edited SSID, the optional new password and the hidden flag to WifiService.configure. The outcome
 * becomes a success or error message, and the screen data is reloaded afterwards. The editor's
 * field states are read only when the click happens, so they must hold their final values by then.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TextButton that closes the radio editor, applies the SSID / password / hidden changes via
 * [WifiService.configure] on [radio], then reloads the screen data.
 */
private class EditRadioButton(
    private val scope: CoroutineScope,
    private val wifi: WifiService,
    private val stack: WifiService.Stack,
    private val radio: WifiService.Radio,
    private val ssidState: androidx.compose.runtime.MutableState<String>,
    private val changePassState: androidx.compose.runtime.MutableState<Boolean>,
    private val passState: androidx.compose.runtime.MutableState<String>,
    private val hiddenState: androidx.compose.runtime.MutableState<Boolean>,
    private val editingState: androidx.compose.runtime.MutableState<WifiService.Radio?>,
    private val messageState: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val stackState: androidx.compose.runtime.MutableState<WifiService.Stack>,
    private val radiosState: androidx.compose.runtime.MutableState<List<WifiService.Radio>>,
    private val clientsState: androidx.compose.runtime.MutableState<List<WifiService.Client>>,
    private val blockedState: androidx.compose.runtime.MutableState<List<Pair<String, String>>>,
) {
    @androidx.compose.runtime.Composable
    fun Content() {
        // The lambda is rebuilt only when scope, wifi, the stack's ordinal, radio or one of the
        // field state holders changes. Because the field values are read inside the lambda, typing
        // in the fields does not rebuild it.
        val onClick: () -> Unit = androidx.compose.runtime.remember(
            scope, wifi, stack.ordinal, radio,
            ssidState, changePassState, passState, hiddenState,
        ) {
            {
                // The editor is closed before the network call starts, so the dialog does not stay
                // open while configure runs.
                editingState.value = null
                scope.launch {
                    val ssid = ssidState.value
                    // When the change-password switch is off, null is passed instead of the
                    // password field's text.
                    val pass = if (changePassState.value) passState.value else null
                    val result = wifi.configure(stack, radio, ssid, pass, hiddenState.value)
                    // On success, the message is flagged true and worded in the current language
                    // through Strings.tr.
                    if (result.isSuccess) messageState.value = true to Strings.tr(
                        "Wi-Fi « $ssid » mis à jour. Les appareils devront peut-être se reconnecter.",
                        "Updated.",
                    )
                    // On failure, the message is flagged false and carries the exception's
                    // message, or "Échec" when that message is null.
                    result.exceptionOrNull()?.let { messageState.value = false to (it.message ?: "Échec") }
                    // The reload runs after either outcome, once the message has been set.
                    reload(wifi, loadingState, stackState, radiosState, clientsState, blockedState)
                }
            }
        }
        androidx.compose.material3.TextButton(onClick = onClick) {
            androidx.compose.material3.Text(Strings.tr("Enregistrer", "Save"))
        }
    }
}
