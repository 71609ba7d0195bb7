/*
 * Captures path and params for a deferred call returning the client's list of string-keyed rows.
 */
package com.obtelin.ticket.data.routeros

internal fun callRequest(
    path: String,
    params: Map<String, String>,
): suspend (MikrotikClient) -> Result<List<Map<String, String>>> = { client -> client.call(path, params) }
