/*
 * Holds one subscriber and writes it into shared state when invoked.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.pppoe.PppoeService

/** Marks the selected subscriber as the one being edited. */
private class EditSubscriberHandler(
    private val s: PppoeService.Subscriber,
    private val editing: MutableState<PppoeService.Subscriber?>
) : () -> Unit {
    /**
     * Replaces any previous value, so only the last-clicked subscriber stays selected.
     */
    override fun invoke() { editing.value = s }
}
