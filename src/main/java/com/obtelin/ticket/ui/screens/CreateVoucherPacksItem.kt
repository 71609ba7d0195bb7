/*
 * Renders a full-width button that turns each entry from voucherPacks() into an elapsed-time
 * InternetPlan, priced in the currency from prefs, and saves each one through PlanRepository. The
 * busy flag disables the button from the click until the coroutine ends. The button is also
 * disabled while LocalRouterOnline is false. After every save has returned, refresh is called with
 * the router and plan repositories and the shared plan, profile and clock states. The message then
 * reports how many saves succeeded.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalRouterOnline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every MutableState here is a holder passed in from outside, so writes made here are seen by any
 * composable that reads the same holder.
 */
internal class CreateVoucherPacksItem(
    val scope: CoroutineScope,
    val prefs: AppPreferences,
    val repo: PlanRepository,
    val routerRepo: RouterRepository,
    val busy: MutableState<Boolean>,
    val message: MutableState<String?>,
    val plans: MutableState<List<InternetPlan>>,
    val expiryProfiles: MutableState<Set<String>>,
    val clockWrong: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val online = LocalRouterOnline.current
        OutlinedButton(
            onClick = {
                busy.value = true
                scope.launch {
                    message.value = Strings.creating
                    val packs = voucherPacks()
                    // Only saves whose Result succeeded are counted, with no retry. For example, 3
                    // good saves out of 4 packs shows 3/4.
                    var success = 0
                    packs.forEach { p ->
                        // Random 16-character hex id for the new plan
                        val id = (1..16).map { "abcdef0123456789".random() }.joinToString("")
                        val plan = InternetPlan(
                            id = id,
                            name = p.name,
                            durationMinutes = p.minutes,
                            rateLimit = p.rate,
                            price = p.price,
                            currency = prefs.currency,
                            timeType = PlanTimeType.ELAPSED,
                            validity = p.validity,
                        )
                        // Each save is awaited inside the coroutine, so the packs are written one
                        // after another in list order.
                        val res = repo.savePlan(plan, true)
                        if (res.isSuccess) success++
                    }
                    // This runs only after the loop, so the reloaded state can include every pack
                    // just saved.
                    refresh(scope, routerRepo, repo, plans, expiryProfiles, clockWrong)
                    message.value = "${Strings.packsCreated}: $success/${packs.size}"
                    busy.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && online,
            shape = MaterialTheme.shapes.medium,
        ) { Text(Strings.createPacks) }
    }
}
