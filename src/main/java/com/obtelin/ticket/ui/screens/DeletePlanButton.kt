/*
 * Renders the confirm button of a plan-delete prompt. A click clears the pending plan and starts a
 * coroutine that deletes the plan with its vouchers. The result is reported through the shared
 * message state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeletePlanButton(
    scope: CoroutineScope, repo: PlanRepository, plan: InternetPlan, routerRepo: RouterRepository,
    confirmDelete: MutableState<InternetPlan?>, plans: MutableState<List<InternetPlan>>,
    expiryProfiles: MutableState<Set<String>>, clockWrong: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Clearing confirmDelete first closes the prompt at once, whether the delete later succeeds or
    // fails.
    TextButton(onClick = {
        confirmDelete.value = null
        scope.launch {
            // On success refresh runs before the deleted text is shown. On failure the error's
            // message is shown, which may be null.
            repo.deletePlanWithVouchers(plan)
                .onSuccess { refresh(scope, routerRepo, repo, plans, expiryProfiles, clockWrong); message.value = Strings.deleted }
                .onFailure { message.value = it.message }
        }
    }) { Text(Strings.deleteLabel) }
}
