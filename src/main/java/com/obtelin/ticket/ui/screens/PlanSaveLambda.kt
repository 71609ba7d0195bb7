/*
 * Builds an InternetPlan from the plan form's state holders and saves it through PlanRepository,
 * then reports the outcome to the form. Each field is read once from its MutableState when invoke
 * runs, so later edits do not change a save already in progress. After the save returns, busy is
 * cleared whatever the result, and either onDone runs or message receives the failure text.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import kotlinx.coroutines.CoroutineScope
import kotlin.random.Random

internal class PlanSaveLambda(private val editId: String?, private val minutes: Long, private val prefs: AppPreferences, private val vstr: String?, private val repo: PlanRepository, private val onDone: () -> Unit, private val name: MutableState<String>, private val rateLimit: MutableState<String>, private val price: MutableState<String>, private val timeType: MutableState<PlanTimeType>, private val routerProfileName: MutableState<String>, private val sharedUsers: MutableState<String>, private val sellingPrice: MutableState<String>, private val lockUser: MutableState<Boolean>, private val addressPool: MutableState<String>, private val parentQueue: MutableState<String>, private val gracePeriod: MutableState<String>, private val expiryMode: MutableState<PlanExpiryMode>, private val busy: MutableState<Boolean>, private val message: MutableState<String?>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // New plans and plans with a 'router:' id are saved under a fresh random 16-char hex id.
        val targetId = when {
            // Each of the 16 draws picks one character from a 16-character alphabet. Any other
            // non-null editId is reused as is, so that plan is saved under its existing id.
            editId == null || editId.startsWith("router:") -> buildString { repeat(16) { append("abcdef0123456789"[Random.nextInt(16)]) } }
            else -> editId
        }
        // Optional text fields that are blank become null. Prices that do not parse fall back to
        // 0.0. sharedUsers is at least 1, so "0", "-3" and "abc" all give 1. A blank grace period
        // gives "5m".
        val plan = InternetPlan(
            id = targetId,
            name = name.value.trim(),
            durationMinutes = minutes,
            rateLimit = rateLimit.value.takeIf { it.isNotBlank() },
            price = price.value.toDoubleOrNull() ?: 0.0,
            currency = prefs.currency,
            timeType = timeType.value,
            routerProfileName = routerProfileName.value,
            sharedUsers = sharedUsers.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            sellingPrice = sellingPrice.value.toDoubleOrNull() ?: 0.0,
            lockUser = lockUser.value,
            addressPool = addressPool.value.takeIf { it.isNotBlank() },
            parentQueue = parentQueue.value.takeIf { it.isNotBlank() },
            validity = vstr,
            gracePeriod = gracePeriod.value.ifBlank { "5m" },
            expiryMode = expiryMode.value,
        )
        // The call is awaited before busy is reset, so the form stays busy for the whole save.
        val result = repo.savePlan(plan, true)
        busy.value = false
        // On failure the message shown is the exception's message, which can be null when the
        // exception has none.
        if (result.isSuccess) onDone() else message.value = result.exceptionOrNull()?.message
    }
}
