/*
 * Turns a list index into a key by applying key to items[index]; an index outside the list throws.
 */
package com.obtelin.ticket.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemsKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
