/*
 * Turns a list index into that subscriber's content type, possibly null; out-of-range indexes
 * throw.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.pppoe.PppoeService

class ItemContentTypeLambda(
    val contentType: (PppoeService.Subscriber) -> Any?,
    val items: List<PppoeService.Subscriber>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
