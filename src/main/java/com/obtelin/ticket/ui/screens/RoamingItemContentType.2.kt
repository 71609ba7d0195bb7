/*
 * Adapts an item-based content-type function to index lookup by returning
 * contentType(items[index]), which may be null.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.cloud.RoamingRouter

/** Tipo di contenuto dell'elemento in posizione `index` di `items(items, contentType = …)`. */
class RoamingItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<RoamingRouter>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
