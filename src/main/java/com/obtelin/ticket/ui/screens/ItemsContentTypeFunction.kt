/*
 * Maps a list index to a content type by applying contentType to items[index], which may yield
 * null; an index outside the list throws.
 */
package com.obtelin.ticket.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ItemsContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
