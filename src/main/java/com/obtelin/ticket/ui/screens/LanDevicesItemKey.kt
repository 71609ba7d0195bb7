/*
 * Maps a lazy-list index to the key that the key function gives for that item.
 */
package com.obtelin.ticket.ui.screens

class LanDevicesItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
