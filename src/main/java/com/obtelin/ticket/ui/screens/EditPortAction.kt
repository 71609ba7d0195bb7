/*
 * When invoked, sets the editing state to this port, for use as a click handler.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

internal class EditPortAction(private val port: Port, private val editing: MutableState<Port?>) : Function0<Unit> {
    override fun invoke() {
        editing.value = port
    }
}
