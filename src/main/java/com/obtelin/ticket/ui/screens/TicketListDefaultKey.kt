/*
 * Key function that maps every value to null.
 */
package com.obtelin.ticket.ui.screens

private object TicketListDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
