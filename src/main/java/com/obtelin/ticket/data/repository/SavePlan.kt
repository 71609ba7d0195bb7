/*
 * Saves an internet plan to the local database, optionally pushing its profile to the router
 * first. The steps run in order: subscription check, profile upsert, expiry setup for elapsed-time
 * plans, then database insert and change notification. Any router failure returns before the
 * database is touched.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import java.util.concurrent.CancellationException

/**
 * Enregistre un forfait en base.
 * Si [syncToRouter], pousse aussi le profil vers le MikroTik ; sinon
 * [InternetPlan.routerProfileName] est conservé (ou dérivé de [InternetPlan.id]).
 */
internal suspend fun PlanRepository.savePlanBlock(
    plan: InternetPlan,
    syncToRouter: Boolean,
): Result<InternetPlan> {
    // Only router sync needs the subscription; local-only saves skip this check.
    if (syncToRouter && !cloudSession.isPremium) {
        return Result.failure(IllegalStateException("Abonnement requis pour creer un forfait."))
    }
    val routerName = if (syncToRouter) {
        // A failed upsert returns its failure straight away, so nothing is stored; on success the
        // returned name becomes the stored profile name.
        client.upsertHotspotProfile(plan).getOrElse { return Result.failure(it) }
    } else {
        // Example: id "a1b2c3d4e5" with no profile name gives "obtelin-a1b2c3d4"; an id shorter
        // than eight characters is used whole.
        plan.routerProfileName ?: "obtelin-${plan.id.take(8)}"
    }
    // Forfait à temps écoulé : installe l'expiration sur le routeur.
    if (syncToRouter && plan.timeType == PlanTimeType.ELAPSED) {
        val result = client.enableRouterExpiry(
            profileName = routerName,
            validity = plan.effectiveValidity(),
            price = plan.price.toString(),
            sellingPrice = plan.sellingPrice.toString(),
            lockUser = plan.lockUser,
            notice = plan.expiryMode == PlanExpiryMode.NOTICE,
            retentionDays = prefs.expiryRetentionDays,
        )
        // Cancellation is rethrown so coroutine cancellation propagates instead of being wrapped
        // as a failed Result.
        result.onFailure { error ->
            // Ne jamais vendre/generer avec un prix valide sans sa consequence de verrouillage.
            if (error is CancellationException) throw error
            // The router profile already exists here, but the plan is not saved locally.
            return Result.failure(IllegalStateException(
                "Profil créé, mais la validité n'a pas pu être installée. " +
                    "Réessayez la synchronisation avant de générer les tickets. ${error.message ?: ""}",
                error,
            ))
        }
    }
    // A blank routerId falls back to the active router, or to an empty string if there is none.
    val routerId = plan.routerId.ifBlank { prefs.activeRouterId ?: "" }
    val stored = plan.copy(routerProfileName = routerName, routerId = routerId)
    // lockUser is stored as 1 or 0, and the enums are stored by their names.
    db.obteLinDatabaseQueries.insertPlan(
        stored.id, stored.name, stored.durationMinutes, stored.dataLimitBytes,
        stored.rateLimit, stored.price, stored.currency,
        stored.timeType.name, stored.routerProfileName,
        stored.sharedUsers.toLong(), stored.sellingPrice, if (stored.lockUser) 1L else 0L,
        stored.addressPool, stored.parentQueue,
        stored.validity, stored.gracePeriod, stored.expiryMode.name, stored.routerId,
    )
    syncBus.notifyChanged()
    return Result.success(stored)
}
