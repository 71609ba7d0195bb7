/*
 * Click callback bound to one radio: invoking it stores that radio in editingDelegate, making it
 * the current editing target for anything reading that state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.obtelin.ticket.data.wifi.WifiService

internal class WifiHubScreenEditAction(
    private val radio: WifiService.Radio,
    private val editingDelegate: MutableState<WifiService.Radio?>,
) : () -> Unit {
    private var editing: WifiService.Radio? by editingDelegate

    override fun invoke() {
        editing = radio
    }
}
