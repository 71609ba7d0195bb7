/*
 * Invoking it only records the subscriber in toDelete; whatever observes that state does the
 * removal.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.pppoe.PppoeService

internal class DeleteSubscriber(
    private val s: PppoeService.Subscriber,
    private val toDelete: androidx.compose.runtime.MutableState<PppoeService.Subscriber?>
) : () -> Unit { override fun invoke() { toDelete.value = s } }
