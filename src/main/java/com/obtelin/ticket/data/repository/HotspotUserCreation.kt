/*
 * Adds a hand-typed ticket on a profile as one hotspot user of the active router (a user with its
 * own limits goes through addHotspotUser). A null comment is left out of the row.
 */
package com.obtelin.ticket.data.repository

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
