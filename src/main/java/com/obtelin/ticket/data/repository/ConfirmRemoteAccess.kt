/*
 * Decides whether remote access to a provisioned router is confirmed. Routers with automatic
 * failover get one long wait, and others try the primary path first, then a fallback path, each
 * under its own timeout.
 */
package com.obtelin.ticket.data.repository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun RouterRepository.confirmRemoteAccess(
    session: LocalProvisioningSession,
    capabilities: VpnDeviceCapabilities,
): Boolean {
    requireProvisioningSite(session)
    return if (capabilities.automaticFailover) {
        waitForRemotePath(55_000, session.routerId)
    } else {
        // A failing primary path is treated as unconfirmed, not as an error.
        val primary = try {
            withTimeoutOrNull(18_000) { primaryRemotePath(session) } == true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // A true primary result skips the fallback entirely. Otherwise, a non-null fallback result
        // within 10 s leads to a session check whose timeout or non-true result gives false. A
        // fallback timeout or null throws instead.
        primary || withTimeoutOrNull(10_000) { fallbackRemotePath(session) }?.let {
            withTimeoutOrNull(28_000) { confirmRemoteSession(session) } == true
        } ?: throw RemoteActivationException("Bascule SSTP non confirmée ; testez la connexion avant de réparer.")
    }
}
