/*
 * Fills a lazy list with one card per plan. planItems emits an item for each entry, and each
 * PlanItem wraps PlanCardContent in a JpCard. The edit callback, delete-confirmation state,
 * coroutine scope, repositories and shared states are passed through unchanged, so every card
 * reads and writes the same screen-level state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.ui.components.JpCard

import kotlinx.coroutines.CoroutineScope

// One card per plan, without item key or content type.
internal fun LazyListScope.planItems(
    list: List<InternetPlan>, expiryProfiles: MutableState<Set<String>>, onEdit: (String) -> Unit,
    confirmDelete: MutableState<InternetPlan?>, scope: CoroutineScope, routerRepo: RouterRepository,
    repo: PlanRepository, message: MutableState<String?>, plans: MutableState<List<InternetPlan>>,
    clockWrong: MutableState<Boolean>,
) {
    // Without a key, each item's remembered state follows its position in the list rather than the
    // plan it shows.
    items(list) { plan ->
        PlanItem(plan, expiryProfiles, onEdit, confirmDelete, scope, routerRepo, repo,
            message, plans, clockWrong)
    }
}

@Composable
internal fun LazyItemScope.PlanItem(
    plan: InternetPlan, expiryProfiles: MutableState<Set<String>>, onEdit: (String) -> Unit,
    confirmDelete: MutableState<InternetPlan?>, scope: CoroutineScope, routerRepo: RouterRepository,
    repo: PlanRepository, message: MutableState<String?>, plans: MutableState<List<InternetPlan>>,
    clockWrong: MutableState<Boolean>,
) {
    // PlanItem adds only the card frame, and all plan content and actions come from
    // PlanCardContent.
    JpCard(content = planCardContent(plan, expiryProfiles, onEdit, confirmDelete, scope, routerRepo, repo,
        message, plans, clockWrong))
}
