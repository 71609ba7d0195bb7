/*
 * Maps every item to a null key, whatever the input.
 */
package com.obtelin.ticket.ui.screens

internal object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
