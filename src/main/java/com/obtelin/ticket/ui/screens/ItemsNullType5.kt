/*
 * Returns null for any item, whatever value it is given.
 */
package com.obtelin.ticket.ui.screens

// Default content type for lazy list items: none.
object ItemsNullType5 : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
