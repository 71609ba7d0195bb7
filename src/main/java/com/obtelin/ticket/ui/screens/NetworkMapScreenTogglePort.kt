/*
 * Toggles one port's expanded state by removing or adding its name in the shared set of expanded
 * names.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.devices.MapPort

private class NetworkMapScreenTogglePort(private val isOpen: Boolean, private val port: MapPort, private val expanded: MutableState<Set<String>>) {
    operator fun invoke() {
        // A new set is assigned rather than mutated, which is what notifies readers of the state.
        // Ports that share a name toggle together.
        expanded.value =
                                                if (isOpen) expanded.value - port.name
                                                else expanded.value + port.name
    }
}
