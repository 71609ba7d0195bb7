/*
 * Turns an index into the key of items[index]; bad indexes throw.
 */
package com.obtelin.ticket.ui.screens

class VoucherCenterItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
