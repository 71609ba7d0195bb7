package com.obtelin.ticket.data.routeros

/**
 * Configura el reloj del router.
 *
 * @param timezone  Zona horaria a aplicar.
 * @param ntpServers  Servidores NTP a usar.
 */
public suspend fun MikrotikClient.setClock(timezone: String, ntpServers: String): Result<Unit> =
    setClock(timezone, ntpServers)
