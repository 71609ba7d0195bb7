/*
 * Index-based adapter for a per-access-point content-type function; an index outside items throws
 * instead of returning null.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.CapsmanService.Ap

class CapsmanHubContentTypeAt(private val contentType: Function1<Ap, Any?>, private val items: List<Ap>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
