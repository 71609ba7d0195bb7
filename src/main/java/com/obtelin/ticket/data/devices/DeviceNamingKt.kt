/*
 * Renames a device on the router by writing a sanitized label into the comment of every DHCP lease
 * whose MAC matches. Any thrown error, including a failed require, ends up in the returned Result.
 */
@file:JvmName("DeviceNamingKt")

package com.obtelin.ticket.data.devices

import com.obtelin.ticket.data.security.RouterOps

/**
 * Renomme un appareil en posant le commentaire de ses baux DHCP existants.
 * Renvoie le nombre de baux trouvés pour cette MAC.
 *
 * Sans bail DHCP (IP fixe), on échoue avec un message explicite invitant à
 * nommer l'appareil dans ses propres réglages.
 */
suspend fun RouterOps.renameDevice(mac: String, name: String): Result<Int> = runCatching {
    val label = DeviceNaming.sanitize(name)
    require(mac.isNotBlank()) { "adresse MAC inconnue" }
    val leases = list("/ip/dhcp-server/lease").getOrThrow()
    // The case-insensitive match lets "AA:BB…" find leases stored as "aa:bb…".
    val targets = leases.filter { it["mac-address"].equals(mac, ignoreCase = true) }
    require(targets.isNotEmpty()) {
        "aucun bail DHCP pour $mac : l'appareil a une adresse fixe, nommez-le dans l'appareil lui-même"
    }
    for (t in targets) {
        // Leases without an id are skipped, but they still count in the returned total.
        val id = t[".id"] ?: continue
        val resp = set("/ip/dhcp-server/lease", id, mapOf("comment" to label))
        // If the retry fails, it throws and stops the loop, leaving leases already handled
        // renamed.
        if (resp.isFailure) {
            // Si le commentaire est refusé, on rend le bail statique puis on réessaie.
            run("/ip/dhcp-server/lease/make-static", mapOf("numbers" to id)).getOrThrow()
            set("/ip/dhcp-server/lease", id, mapOf("comment" to label)).getOrThrow()
        }
    }
    targets.size
}
