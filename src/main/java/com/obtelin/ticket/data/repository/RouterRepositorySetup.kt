/*
 * What the router auto setup asks of the repository: the shared client pointed at the active
 * router, for the setup's steps, and the request for the advanced device mode.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.security.rosVersion

/** The shared client, connected to the active router. */
suspend fun RouterRepository.setupClient(): MikrotikClient {
    ensureConnected()
    return client
}

/**
 * Asks the router for the advanced device mode with the [blocked] features turned back on; the
 * router applies it once its button is pressed (or it is powered off and on) within 5 minutes.
 */
suspend fun RouterRepository.requestAdvancedDeviceMode(version: String, blocked: List<String>): Result<String> = runCatching {
    require(rosVersion(version).first >= 7) { "Le mode appareil n'existe pas sous RouterOS $version" }
    runCommand("/system/device-mode/update", mapOf("mode" to "advanced") + blocked.associateWith { "yes" }).getOrThrow()
    "advanced"
}
