/*
 * Resolves the protocol's endpoint list from the config and hands it to probeProtocolEndpoints to
 * get its status.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol

internal suspend fun RouterRepository.probeProtocolStatus(
    protocol: RouterProtocol,
    config: RouterConfig,
): ProtocolStatus {
    val endpoints = config.protocolEndpoints(protocol)
    return probeProtocolEndpoints(protocol, endpoints)
}
