/*
 * Reloads the roaming screen's state from the VPS: the routers, then the tickets, then the
 * sessions, each into the holder the screen reads. Only a router read failure is reported; the
 * other lists keep their last value when their read fails.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.RoamingRouter
import com.obtelin.ticket.data.cloud.RoamingSession
import com.obtelin.ticket.data.cloud.RoamingVoucher
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.roamingRouters
import com.obtelin.ticket.data.repository.roamingSessions
import com.obtelin.ticket.data.repository.roamingVouchers

internal suspend fun reload(
    repo: RouterRepository,
    loading: MutableState<Boolean>,
    routers: MutableState<List<RoamingRouter>>,
    message: MutableState<Pair<Boolean, String>?>,
    vouchers: MutableState<List<RoamingVoucher>>,
    sessions: MutableState<List<RoamingSession>>,
) {
    loading.value = true
    repo.roamingRouters()
        .onSuccess { routers.value = it.routers }
        .onFailure { message.value = false to (it.message ?: "Serveur injoignable") }
    repo.roamingVouchers().onSuccess { vouchers.value = it.vouchers }
    repo.roamingSessions().onSuccess { sessions.value = it.sessions }
    loading.value = false
}
