/*
 * Gives null as the content type for every list index.
 */
package com.obtelin.ticket.ui.screens

private object PppoeSubscriberNoContentType : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
