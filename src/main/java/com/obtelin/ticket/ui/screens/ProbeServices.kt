/*
 * Exposes the repository's protocol probe as the services step of the parallel probe round.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus

// Probe dei servizi del router attivo.
internal suspend fun probeServices(
    repo: RouterRepository
): List<ProtocolStatus> {
    return repo.probeProtocols()
}
