/*
 * Wraps the deletion of a single roaming voucher as a plain no-argument callback. Each call starts
 * a coroutine in the given scope, running the block that deleteVoucherBlock builds from the
 * repository, the voucher and the shared screen state holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.RoamingRouter
import com.obtelin.ticket.data.cloud.RoamingSession
import com.obtelin.ticket.data.cloud.RoamingVoucher
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be passed wherever a click handler is expected.
 */
private class DeleteVoucherAction(
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val v: RoamingVoucher,
    private val loading: MutableState<Boolean>,
    private val routers: MutableState<List<RoamingRouter>>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val vouchers: MutableState<List<RoamingVoucher>>,
    private val sessions: MutableState<List<RoamingSession>>,
) : () -> Unit {
    override fun invoke() {
        // Every invoke launches a separate coroutine, so repeated calls start independent runs.
        scope.launch(block = deleteVoucherBlock(repo, v, loading, routers, message, vouchers, sessions))
    }
}
