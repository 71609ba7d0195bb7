/*
 * Key or content-type function that maps any item to null.
 */
package com.obtelin.ticket.ui.screens

object RoamingNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
