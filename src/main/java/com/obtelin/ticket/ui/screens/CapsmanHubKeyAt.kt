/*
 * Turns a per-access-point key function into an index-based one by looking up items[index].
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.CapsmanService.Ap

class CapsmanHubKeyAt(private val key: Function1<Ap, Any?>, private val items: List<Ap>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
