/*
 * Click handler that stores its fixed device as the picked device in the shared state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.devices.MapDevice

private class NetworkMapScreenPickDevice(private val device: MapDevice, private val picked: MutableState<MapDevice?>) {
    operator fun invoke() {
        picked.value = device
    }
}
