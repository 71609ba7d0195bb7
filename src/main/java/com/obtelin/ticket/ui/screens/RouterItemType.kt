/*
 * Index-based content-type lambda over the router list.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.RouterConfig

/** Router entries have no content type. */
class RouterItemType(private val items: List<RouterConfig>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an index outside items before null is returned.
        items[i]
        return null
    }
}
