package com.obtelin.ticket.data.routeros

/**
 * Ejecuta un comando en [path] con los parámetros dados.
 */
public suspend fun MikrotikClient.runCommand(path: String, params: Map<String, String>): Result<Unit> =
    runCommand(path, params)
