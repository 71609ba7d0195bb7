/*
 * Toggles one roaming voucher on the server, then reloads the shared roaming state; it is written
 * as a suspend block for a coroutine launch.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.RoamingRouter
import com.obtelin.ticket.data.cloud.RoamingSession
import com.obtelin.ticket.data.cloud.RoamingVoucher
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.roamingVoucherAction
import kotlinx.coroutines.CoroutineScope

internal class VoucherToggleAction(
    private val repo: RouterRepository,
    private val voucher: RoamingVoucher,
    private val loading: MutableState<Boolean>,
    private val routers: MutableState<List<RoamingRouter>>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val vouchers: MutableState<List<RoamingVoucher>>,
    private val sessions: MutableState<List<RoamingSession>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sends the opposite of the captured flag: a disabled voucher gets "enable", any other
        // gets "disable".
        repo.roamingVoucherAction(voucher.id, if (voucher.disabled) "enable" else "disable")
        // Runs only after the action returns; if that call throws, no reload happens.
        reload(repo, loading, routers, message, vouchers, sessions)
    }
}
