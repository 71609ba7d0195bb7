package com.obtelin.ticket.data.routeros

/**
 * Elimina varias filas de [path] en el router a partir de sus ids.
 */
public suspend fun MikrotikClient.removeRows(path: String, ids: List<String>): Result<Int> = removeRows(path, ids)
