/*
 * Turns a lazy-list index into the content type of the item at that index, which may be null.
 */
package com.obtelin.ticket.ui.screens

private class NetworkMapScreenDeviceContentTypeSelector(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
