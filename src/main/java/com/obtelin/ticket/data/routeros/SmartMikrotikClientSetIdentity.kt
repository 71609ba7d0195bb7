package com.obtelin.ticket.data.routeros

/**
 * Cambia el identity del router a [name].
 */
public suspend fun MikrotikClient.setIdentity(name: String): Result<Unit> = setIdentity(name)
