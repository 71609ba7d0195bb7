package com.obtelin.ticket.data.routeros

/**
 * Actualiza atributos de la fila [id] en [path].
 */
public suspend fun MikrotikClient.setRow(path: String, id: String, params: Map<String, String>): Result<Unit> =
    setRow(path, id, params)
