/*
 * Asks the router to enable expiry for one profile, using the plan's validity, prices, lock
 * setting and expiry mode. It then shows the outcome and reloads the screen state through refresh.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

private suspend fun enableExpiryForPlan(
    routerRepo: RouterRepository,
    prof: String,
    plan: InternetPlan,
    message: MutableState<String?>,
    scope: CoroutineScope,
    repo: PlanRepository,
    plans: MutableState<List<InternetPlan>>,
    expiryProfiles: MutableState<Set<String>>,
    clockWrong: MutableState<Boolean>,
) {
    // Both prices are sent as strings via toString. Notice is true only when the plan's mode is
    // PlanExpiryMode.NOTICE.
    val res = routerRepo.enableRouterExpiry(
        profile = prof,
        validity = plan.effectiveValidity(),
        cost = plan.price.toString(),
        sprice = plan.sellingPrice.toString(),
        lockUser = plan.lockUser,
        notice = plan.expiryMode == PlanExpiryMode.NOTICE,
    )
    // On failure the exception's message, or the exception itself when it has none, is shown, and
    // on success expiryEnabled. Refresh runs in both cases.
    message.value = res.exceptionOrNull()?.let { it.message ?: it.toString() } ?: Strings.expiryEnabled
    refresh(scope, routerRepo, repo, plans, expiryProfiles, clockWrong)
}
