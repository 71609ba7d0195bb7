/*
 * Turns a list index into a content type by applying contentType to items[i]. An out-of-range
 * index throws IndexOutOfBoundsException.
 */
package com.obtelin.ticket.ui.screens

import kotlin.jvm.internal.Lambda

class PppoeSubscribersScreenItemsDefault11(private val contentType: Function1<Any?, Any?>,private val items:List<Any>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(this.items.get(i))
    }
}
