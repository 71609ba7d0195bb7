/*
 * Aligns the local routers on the account's router list: a local router the cloud knows takes the
 * cloud's tunnel address as its remote host.
 */
package com.obtelin.ticket.data.repository

/** Routers are matched on their id (the cloud id falls back to the local id). */
suspend fun RouterRepository.reconcileFromCloud() {
    val cloud = vps { listRouters(includeArchived = false) }.getOrThrow().associateBy { it.id.toString() }
    listRouters().forEach { r ->
        val tunnel = cloud[r.id]?.tunnelIp?.takeIf { it.isNotBlank() } ?: return@forEach
        if (tunnel != r.remoteHost) saveRouter(r.copy(remoteHost = tunnel))
    }
}
