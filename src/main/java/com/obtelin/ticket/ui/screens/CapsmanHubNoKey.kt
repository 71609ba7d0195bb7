/*
 * Key function that maps any access point to null.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.CapsmanService.Ap

object CapsmanHubNoKey : Function1<Ap, Nothing?> {
    override fun invoke(p1: Ap): Nothing? = null
}
