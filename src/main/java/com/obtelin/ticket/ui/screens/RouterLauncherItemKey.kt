/*
 * Turns a lazy-list index into the caller's key for that item.
 */
package com.obtelin.ticket.ui.screens

private class RouterLauncherItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any = key(items[i])
}
