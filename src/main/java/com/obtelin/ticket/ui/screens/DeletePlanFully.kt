/*
 * Deletes a plan fully through the repository inside the caller's coroutine. On success it calls
 * refresh with the shared states and sets the deleted text. On failure it shows the error's
 * message.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

internal suspend fun deletePlanFully(
    repo: PlanRepository, plan: InternetPlan, scope: CoroutineScope, routerRepo: RouterRepository,
    plans: MutableState<List<InternetPlan>>, expiryProfiles: MutableState<Set<String>>,
    clockWrong: MutableState<Boolean>, message: MutableState<String?>,
) {
    // The scope argument is used only to pass on to refresh.
    repo.deletePlanFully(plan)
        .onSuccess { refresh(scope, routerRepo, repo, plans, expiryProfiles, clockWrong); message.value = Strings.deleted }
        .onFailure { message.value = it.message }
}
