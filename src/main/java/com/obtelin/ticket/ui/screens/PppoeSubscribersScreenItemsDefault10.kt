/*
 * Turns a list index into a key by applying key to items[i]. An out-of-range index throws.
 */
package com.obtelin.ticket.ui.screens

import kotlin.jvm.internal.Lambda

class PppoeSubscribersScreenItemsDefault10(private val key: Function1<Any?, Any?>,private val items:List<Any>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return key.invoke(this.items.get(i))
    }
}
