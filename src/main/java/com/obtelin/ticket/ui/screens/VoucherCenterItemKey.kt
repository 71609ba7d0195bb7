/*
 * Adapts a per-item key function to the index form a lazy list asks for, by looking up
 * items[index] first.
 */
package com.obtelin.ticket.ui.screens

internal class VoucherCenterItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val kf = key
        val item = this.items[index]
        return kf.invoke(item)
    }
}
