/*
 * Turns a lazy-list index into the content type of that item's entry.
 */
package com.obtelin.ticket.ui.screens

private class RouterLauncherItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
