/*
 * Deletes a plan on both the router and the local store. It looks up hotspot user profiles by the
 * router profile name, falling back to the plan name, and removes each one. It then removes the
 * matching "exp-" scheduler, deletes the local row and notifies sync.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.InternetPlan

/**
 * Elimina el plan por completo: también su perfil en el MikroTik (el
 * acceso deja de existir en el hotspot). Se busca por el perfil real
 * del router y, si no lo hay, por el nombre del plan.
 */
internal suspend fun PlanRepository.deletePlanFullyBlock(plan: InternetPlan): Result<Unit> = runCatching {
    val profileName = plan.routerProfileName ?: plan.name
    val profileIds = client.listTable(
        "/ip/hotspot/user/profile",
        mapOf("name" to profileName),
    ).getOrElse { emptyList() }
        .mapNotNull { it[".id"] }
    // A failed profile removal throws here, so the scheduler cleanup, database delete and sync
    // notification are all skipped.
    profileIds.forEach { client.removeRow("/ip/hotspot/user/profile", it).getOrThrow() }
    // Y el caducador de este perfil: si no se borra, quedaría una tarea
    // en el MikroTik apuntando a un perfil inexistente.
    val schedulerIds = client.listTable(
        "/system/scheduler",
        mapOf("name" to "exp-$profileName"),
    ).getOrElse { emptyList() }
        .mapNotNull { it[".id"] }
    // removeRow's result is never unwrapped, so scheduler removal failures are ignored.
    schedulerIds.forEach { id -> runCatching { client.removeRow("/system/scheduler", id) } }
    // Ids prefixed "router:" skip the local delete.
    if (!plan.id.startsWith("router:")) {
        db.obteLinDatabaseQueries.deletePlan(plan.id)
    }
    syncBus.notifyChanged()
}
