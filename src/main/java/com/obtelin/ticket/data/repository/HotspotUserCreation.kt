/*
 * Adds single hotspot users on the active router: a hand-typed ticket on a profile, or a user with
 * its own time and data limits. Null optional fields are left out of the row.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.HotspotUserSpec
import com.obtelin.ticket.domain.model.TicketBatchRole
import com.obtelin.ticket.domain.model.TicketRequest

/** Crée un ticket (utilisateur hotspot) sur le profil demandé. */
suspend fun RouterRepository.createTicket(
    request: TicketRequest,
    batchRole: TicketBatchRole,
    batchRemaining: Int,
): Result<Unit> = addRow(
    "/ip/hotspot/user",
    buildMap {
        put("name", request.username)
        put("password", request.password)
        put("profile", request.profileName)
        request.comment?.let { put("comment", it) }
    },
)

/** Ajoute un utilisateur hotspot avec ses limites éventuelles. */
suspend fun RouterRepository.addHotspotUser(spec: HotspotUserSpec): Result<Unit> = addRow(
    "/ip/hotspot/user",
    buildMap {
        put("name", spec.username)
        put("profile", spec.profile)
        spec.password?.let { put("password", it) }
        spec.comment?.let { put("comment", it) }
        spec.limitUptime?.let { put("limit-uptime", it) }
        spec.limitBytesTotal?.let { put("limit-bytes-total", it.toString()) }
    },
)
