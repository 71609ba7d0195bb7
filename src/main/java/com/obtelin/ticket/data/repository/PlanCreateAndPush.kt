/*
 * The plan form's save, in its two steps: the plan is first written to the local database
 * (createPlan for a new plan, updatePlan for an edit), then a new plan's profile is pushed to the
 * router (pushPlanToRouter), which the form skips in offline mode. The push goes through the same
 * save as every router-backed plan (savePlanBlock): subscription check, profile upsert, expiry
 * engine for elapsed-time plans, then the local row again under the router's profile name.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import kotlin.random.Random

/** Saves a new plan on this phone only, under a fresh id; throws when the database refuses it. */
suspend fun PlanRepository.createPlan(
    name: String,
    durationMinutes: Long,
    price: Double,
    sellingPrice: Double,
    rateLimit: String?,
    lockUser: Boolean,
    expiryMode: PlanExpiryMode,
    timeType: PlanTimeType,
    sharedUsers: Int,
    gracePeriod: String,
    addressPool: String?,
    parentQueue: String?,
    routerProfileName: String,
): InternetPlan = savePlan(
    InternetPlan(
        id = buildString { repeat(16) { append("abcdef0123456789"[Random.nextInt(16)]) } },
        name = name, durationMinutes = durationMinutes, rateLimit = rateLimit, price = price,
        currency = prefs.currency, timeType = timeType, routerProfileName = routerProfileName,
        sharedUsers = sharedUsers, sellingPrice = sellingPrice, lockUser = lockUser,
        addressPool = addressPool, parentQueue = parentQueue, gracePeriod = gracePeriod, expiryMode = expiryMode,
    ),
    syncToRouter = false,
).getOrThrow()

/** Replaces a stored plan on this phone only; the fields the form does not edit keep their stored values. */
suspend fun PlanRepository.updatePlan(plan: InternetPlan): InternetPlan {
    val stored = getPlan(plan.id)
    return savePlan(
        plan.copy(
            currency = stored?.currency ?: prefs.currency,
            dataLimitBytes = stored?.dataLimitBytes,
            validity = stored?.validity,
            routerId = stored?.routerId.orEmpty(),
        ),
        syncToRouter = false,
    ).getOrThrow()
}

/**
 * Pushes the profile of the local plan named [name] to the router with the form's values; the
 * router's expiry is set up when a [validity] is given ([expmode] is the expiry mode's wire name).
 * Throws when no such plan is stored, without a subscription, or when the router refuses.
 */
suspend fun PlanRepository.pushPlanToRouter(
    rateLimit: String?,
    sellingPrice: Double,
    validity: String,
    onLogout: String?,
    expmode: String?,
    lockUser: Boolean,
    sharedUsers: Int,
    timeType: PlanTimeType,
    name: String,
): InternetPlan {
    val plan = listPlans().lastOrNull { it.name == name } ?: error("Forfait « $name » introuvable.")
    val mode = PlanExpiryMode.entries.firstOrNull { it.wire == expmode && it.onLogout == onLogout } ?: plan.expiryMode
    return savePlan(
        plan.copy(
            rateLimit = rateLimit, sellingPrice = sellingPrice, validity = validity.ifBlank { null },
            expiryMode = mode, lockUser = lockUser, sharedUsers = sharedUsers, timeType = timeType,
        ),
        syncToRouter = true,
    ).getOrThrow()
}
