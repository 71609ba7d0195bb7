/*
 * Reads a router's identity through a fresh connection, disconnecting whether or not it succeeds;
 * any failure other than cancellation yields null.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity

import java.util.concurrent.CancellationException

internal suspend fun RouterRepository.fetchRouterIdentity(
    router: RouterConfig,
): RouterIdentity? {
    val client = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
    return try {
        client.connect(router)
        client.testConnection().getOrNull()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    } finally {
        client.disconnect()
    }
}
