/*
 * Returns, for a list index, the content type computed from the item map at that index.
 */
package com.obtelin.ticket.ui.screens

private class PppoeSubscriberContentTypeLookup(
    private val contentType: (Map<String, String?>) -> Any?,
    private val items: List<Map<String, String?>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
