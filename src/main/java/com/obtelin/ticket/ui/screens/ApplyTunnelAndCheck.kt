/*
 * Turns the current UI selections into a TunnelSpec, applies it on a SmartTunnel and returns the
 * apply result after a delayed check.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.TunnelSpec
import com.obtelin.ticket.data.boost.TunnelWhat
import com.obtelin.ticket.data.boost.WgConf
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import kotlinx.coroutines.delay

/** Aplica el túnel inteligente, espera 4 s y hace una comprobación. */
suspend fun applyTunnelAndCheck(
    repo: RouterRepository,
    tun: () -> SmartTunnel,
    c: WgConf,
    who: MutableState<Set<String>>,
    what: MutableState<TunnelWhat>,
    cats: MutableState<Set<String>>,
    fallback: MutableState<Boolean>
): String {
    val sf = SiteFilter(repo.routerOps())
    // Each selected entry is mapped through scopeForPlan; an empty selection gives an empty list.
    val macs = who.value.map { sf.scopeForPlan(it) }
    // tun is called only once, so apply and checkNow act on the same tunnel.
    val tunnel = tun()
    val s = tunnel.apply(TunnelSpec(c, what.value, cats.value, macs, fallback.value))
    delay(4_000)
    // The caller gets only the string from apply.
    tunnel.checkNow()
    return s
}
