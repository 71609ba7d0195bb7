/*
 * Maps a lazy-list index to the content type the given function computes for that item.
 */
package com.obtelin.ticket.ui.screens

class LanDevicesItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
