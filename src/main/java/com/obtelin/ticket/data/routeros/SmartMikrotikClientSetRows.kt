package com.obtelin.ticket.data.routeros

/**
 * Actualiza atributos de varias filas de [path] a partir de sus ids.
 */
public suspend fun MikrotikClient.setRows(path: String, ids: List<String>, params: Map<String, String>): Result<Int> =
    setRows(path, ids, params)
