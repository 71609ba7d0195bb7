/*
 * Click handler that marks a discovered device for editing by writing it into the shared editing
 * state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice

private class EditDeviceClick(
    private val device: VpsDiscoveredDevice,
    private val editing: MutableState<VpsDiscoveredDevice?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = device
    }
}
