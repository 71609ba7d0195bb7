/*
 * Captures path and params, returning a suspending lambda that calls addRow on a client.
 */
package com.obtelin.ticket.data.routeros

internal fun addRowRequest(path: String, params: Map<String, String>): suspend (MikrotikClient) -> Result<Unit> =
    { client -> client.addRow(path, params) }
