package com.obtelin.ticket.data.routeros

/**
 * Elimina un hotspot user del router por su id.
 */
public suspend fun MikrotikClient.removeUser(id: String): Result<Unit> = removeUser(id)
