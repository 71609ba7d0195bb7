/*
 * Gets the protocol's endpoints from the config with the second flag set to true, then probes that
 * list through probeProtocolEndpoints.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol

internal suspend fun RouterRepository.probeProtocolsPublicStatus(
    protocol: RouterProtocol,
    config: RouterConfig,
): ProtocolStatus {
    val endpoints = config.protocolEndpoints(protocol, true)
    return probeProtocolEndpoints(protocol, endpoints)
}
