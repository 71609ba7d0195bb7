/*
 * Index-based content-type lookup that fetches the session at the index and returns the function's
 * result unchanged.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.cloud.RoamingSession

internal class RoamingItemTypeAlt(
    private val contentType: (Any?) -> Any?, private val items: List<RoamingSession>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
