/*
 * Removes every hotspot user on the plan's profile, ignoring failures one by one, then hands off
 * to deletePlanFully, whose failure becomes this call's result.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.InternetPlan

/**
 * Elimina el plan y todos sus vouchers (los usuarios hotspot del MikroTik
 * que comparten su perfil). Best-effort sobre los usuarios: los fallos al
 * borrarlos se ignoran y se sigue con el resto.
 */
internal suspend fun PlanRepository.deletePlanWithVouchersBlock(plan: InternetPlan): Result<Unit> = runCatching {
    val profileName = plan.routerProfileName ?: plan.name
    val users = client.listTable(
        "/ip/hotspot/user",
        mapOf("profile" to profileName),
    ).getOrElse { emptyList() }
    for (row in users) {
        // Rows without an ".id" cannot be addressed, so they are skipped.
        val id = row[".id"] ?: continue
        runCatching { client.removeRow("/ip/hotspot/user", id) }
    }
    // Only this step can fail the call; a failed user listing just acts as an empty list.
    deletePlanFully(plan).getOrThrow()
}
