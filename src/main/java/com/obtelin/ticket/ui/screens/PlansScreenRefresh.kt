/*
 * Reloads the plan list screen's shared state: plans live from the router (the local list when
 * that read fails), then the expiry diagnostics for the profile chips and the clock warning.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Recharge les forfaits depuis le routeur (repli sur la liste locale) puis le diagnostic d'expiration. */
internal fun refresh(
    scope: CoroutineScope,
    routerRepo: RouterRepository,
    repo: PlanRepository,
    plans: MutableState<List<InternetPlan>>,
    expiryProfiles: MutableState<Set<String>>,
    clockWrong: MutableState<Boolean>,
) {
    scope.launch {
        routerRepo.ensureConnected()
        repo.listPlansLive()
            .onSuccess { plans.value = it }
            .onFailure { plans.value = repo.listPlans() }
        val diagnostics = repo.expiryDiagnostics()
        expiryProfiles.value = diagnostics.activeProfiles
        clockWrong.value = diagnostics.clockLooksWrong
    }
}
