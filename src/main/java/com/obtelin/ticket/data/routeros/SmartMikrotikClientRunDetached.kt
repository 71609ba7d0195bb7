package com.obtelin.ticket.data.routeros

/**
 * Ejecuta un comando en [path] de forma desacoplada.
 */
public suspend fun MikrotikClient.runDetached(path: String, params: Map<String, String>): Result<Unit> =
    runDetached(path, params)
