/*
 * Key function that returns null for every item, whatever it is.
 */
package com.obtelin.ticket.ui.screens

object VoucherCenterItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
