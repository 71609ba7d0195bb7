/*
 * Click handler that writes its discovered device into the shared renaming state, so any view
 * reading that state sees the choice.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice

@Suppress("unused")
private class RenameDeviceClick(
    private val device: VpsDiscoveredDevice,
    private val renaming: MutableState<VpsDiscoveredDevice?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = device
    }
}
