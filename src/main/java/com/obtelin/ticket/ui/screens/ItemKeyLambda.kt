/*
 * Turns a list index into that subscriber's key; out-of-range indexes throw.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.pppoe.PppoeService

class ItemKeyLambda(
    val key: (PppoeService.Subscriber) -> Any,
    val items: List<PppoeService.Subscriber>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
