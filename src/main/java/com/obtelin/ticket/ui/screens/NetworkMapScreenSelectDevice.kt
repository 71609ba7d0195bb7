/*
 * Has the same effect as the pick handler, but takes the device as an argument for callbacks that
 * supply one.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.devices.MapDevice

private class NetworkMapScreenSelectDevice(private val picked: MutableState<MapDevice?>) {
    operator fun invoke(it: MapDevice) {
        picked.value = it
    }
}
