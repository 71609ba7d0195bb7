/*
 * Same lookup as ItemKeyAt, but applies the content-type function to the item at that index.
 */
package com.obtelin.ticket.ui.screens

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
