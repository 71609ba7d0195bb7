/*
 * Wraps a voucher delete followed by a full roaming reload as a no-argument callback. The
 * repository, the voucher and the screen's state holders are captured at construction and passed
 * on to reload.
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
 * Being a () -> Unit, an instance can be handed directly to a button's onClick.
 */
private class DeleteVoucherReloadAction(
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val v: RoamingVoucher,
    private val loading: MutableState<Boolean>,
    private val routers: MutableState<List<RoamingRouter>>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val vouchers: MutableState<List<RoamingVoucher>>,
    private val sessions: MutableState<List<RoamingSession>>,
) : () -> Unit {
    // Deletes the voucher, then reloads the whole roaming state regardless of the action's result.
    override fun invoke() {
        // Both calls run one after the other in the same coroutine, so reload starts only once
        // roamingVoucherAction has returned, and it receives the same loading, message and list
        // state the screen shows.
        scope.launch { repo.roamingVoucherAction(v.id, "delete"); reload(repo, loading, routers, message, vouchers, sessions) }
    }
}
