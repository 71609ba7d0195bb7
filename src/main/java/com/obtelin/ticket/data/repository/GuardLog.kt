/*
 * Reads a router's log as (time, message) lines for the expiry journal: the active router through
 * the shared client, another router through a client of its own.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig

private fun logLines(rows: List<Map<String, String>>): List<Pair<String, String>> =
    rows.map { it["time"].orEmpty() to it["message"].orEmpty() }

suspend fun RouterRepository.readGuardLog(): Result<List<Pair<String, String>>> =
    listTable("/log").map(::logLines)

suspend fun RouterRepository.readGuardLogFor(router: RouterConfig): Result<List<Pair<String, String>>> {
    val c = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
    return try {
        runCatching { c.connect(router) }.fold(onSuccess = { c.listTable("/log").map(::logLines) }, onFailure = { Result.failure(it) })
    } finally {
        c.disconnect()
    }
}
