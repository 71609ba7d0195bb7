/*
 * Router-side context for the ticket wizard: the hotspot servers and profile names a batch can
 * target, and the code format guessed from the hotspot users already on the router.
 */
package com.obtelin.ticket.data.repository

/** Serveurs et profils hotspot du routeur [routerId], qui doit être le routeur actif. */
suspend fun RouterRepository.ticketHotspotCatalog(routerId: String): Result<TicketHotspotCatalog> = runCatching {
    check(activeRouter?.id == routerId) { "Le site actif a changé." }
    ensureConnected()
    readTicketHotspotCatalog(client)
}

/** Format des codes déduit des utilisateurs hotspot existants ; null si la lecture échoue ou s'ils sont trop peu. */
suspend fun RouterRepository.ticketFormatHint(): TicketFormatHint? {
    val names = listTableFields("/ip/hotspot/user", fields = listOf("name")).getOrNull()
        ?.mapNotNull { it["name"] } ?: return null
    return inferTicketFormat(names)
}
