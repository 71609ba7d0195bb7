/*
 * Adapts a session content-type function into one indexed by list position.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.cloud.RoamingSession

internal class RoamingItemContentType(
    private val contentType: (Any?) -> Any?, private val items: List<RoamingSession>
) : (Int) -> Any? {
    /**
     * Null results pass through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
